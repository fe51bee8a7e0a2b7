/*
 * Uploads the user's current avatar bytes with a multipart PUT to /avatars/<phone number>/ and
 * reports the outcome to its own Listener. It registers itself as AppService's listener, so Volley
 * callbacks arrive at requestSucceeded or requestFailed. Both log, notify the Listener and clear
 * the saved avatar copy; on failure that copy is also put back on the user.
 */
package com.norlenia.services.avatar;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.MultipartUploadRequest;

public class AvatarUploadService extends AppService {

    private final StringBuffer AVATAR_RESOURCE = new StringBuffer("/avatars");
    private final int AVATAR_MAX_RETRIES = 2;

    private Listener mListener;
    private byte[] mOldAvatar = null;

    public interface Listener {
        void avatarUploadFailed(AppServiceError errorDump);
        void avatarUploadSuccess(Object responseFromServer);
    }

    public AvatarUploadService(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Returns without sending anything when the avatar is null or empty, so neither callback
     * fires.
     */
    public void proceedToUploadAvatar() {

        if (User.getInstance().getAvatar() == null) {
            return;
        }

        if (User.getInstance().getAvatar().length == 0) {
            return;
        }

        // Keeps the same array that is being uploaded, so requestFailed can put it back even if
        // the user's avatar is replaced while the request is in flight.
        mOldAvatar = User.getInstance().getAvatar();

        // Without this, AppService's onResponse and onErrorResponse would find no listener and
        // drop the result.
        setListener(this);
        // Built per call so repeated uploads don't keep appending to the base path
        StringBuffer avatarResource = new StringBuffer(AVATAR_RESOURCE).append("/")
                .append(User.getInstance().getPhoneNumber())
                .append("/");

        MultipartUploadRequest request = new MultipartUploadRequest.Builder(avatarResource.toString())
                .setMethod(Method.PUT)
                .setImageToUpload(User.getInstance().getAvatar())
                .setListener(this)
                .setErrorListener(this)
                .build();

        // If the device is offline, the request is not queued and neither callback here runs, so
        // mOldAvatar stays set.
        AppRequestQueue.getInstance().addToRequestQueue(request);
    }


    @Override
    public void requestFailed(AppServiceError errorDump) {
        Logger.error(App.getInstance().getApplicationContext().getString(R.string.avatar_upload_failed));

        // The avatar is restored and mOldAvatar cleared only when a Listener exists; with a null
        // Listener the saved copy stays set.
        if(mListener != null) {
            mListener.avatarUploadFailed(errorDump);
            User.getInstance().setAvatar(mOldAvatar);
            mOldAvatar = null;
        }
    }

    @Override
    public void requestSucceeded(Object responseFromServer) {
        Logger.info(App.getInstance().getApplicationContext().getString(R.string.avatar_upload_success));

        if(mListener != null) {
            mListener.avatarUploadSuccess(responseFromServer);
        }

        mOldAvatar = null;
    }
}
