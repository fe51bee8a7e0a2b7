/*
 * Shares a hoodle image to a social album by handing the image, the ids to tag, the share text and
 * the listener to SocialPostMechanism.postOnShareHoodleAlbum, which does any reporting to the
 * listener.
 */
package com.norlenia.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.norlenia.socials.SocialPostMechanism;

import java.util.ArrayList;

public class HoodlePostRequest extends Request{
    private Context mActivityContext=null;
    private Bitmap mHoodleImage=null;
    private ArrayList<String> mIdsToTag=null;
    private String mShareText;

    public HoodlePostRequest(Context context , Bitmap image ,ArrayList<String> postIds,String shareText,RequestListener<?> listener) {
        super(listener);
        mHoodleImage = image;
        mActivityContext = context;
        mIdsToTag = postIds;
        mShareText = shareText;
    }

    @Override
    public void execute() {
        // Without a context nothing is posted and the listener is never called.
        if(mActivityContext !=null){
            new SocialPostMechanism(mActivityContext).postOnShareHoodleAlbum(mHoodleImage, mIdsToTag, mShareText, listener);
        }
    }

    /**
     * cancel has no effect and isCanceled always reports false, so a post cannot be stopped
     * through this request.
     */
    public void cancel() {

    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public int getType() {
        // Always type 0, whatever the inherited requestType field holds.
        return 0;
    }
}
