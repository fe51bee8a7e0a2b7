/*
 * Shows a contact's avatar full screen, titled with the contact name or, failing that, the number.
 * It reads the number and name from the intent extras and first shows a stored avatar from
 * AvatarDaoImpl, or a default image. It then requests the avatar through RequestController, and
 * when a bitmap comes back it replaces the shown image on the UI thread. The home button closes
 * the screen.
 */
package com.norlenia.ui.contactcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.model.AvatarModel;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.ui.BaseActivity;
import com.norlenia.utils.Utilities;

public class FullAvatarScreen extends BaseActivity {

    private String contactName;
    private ImageView mAvatarView = null;
    private String normalizedNumber;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_avatar_layout);
        mAvatarView = (ImageView) findViewById(R.id.avatar_view);
        final Intent intent =getIntent();
        // Both extras may be absent; a missing name falls back to the number in the toolbar title.
        normalizedNumber = intent.getStringExtra("number");
        contactName = intent.getStringExtra("name");
        setToolbar();

        Bitmap storedAvatar = null;
        // The stored avatar is looked up by the number with its plus removed, while the request
        // below uses the number as given.
        final String mobileLogin = Utilities.removePlusFromPhoneNo(normalizedNumber);
        // 6 selects the stored high resolution avatar
        AvatarModel avatarModel = new AvatarDaoImpl().getAvatar(mobileLogin, 6);

        if(avatarModel != null) {
            storedAvatar = avatarModel.getBitmap();
        }

        if(storedAvatar != null) {
            mAvatarView.setImageBitmap(storedAvatar);
        } else {
            mAvatarView.setImageResource(R.drawable.call_log_avatar_default);
        }

        // Runs after the stored image is shown, so a fetched avatar overwrites it when it arrives.
        RequestParam.Builder builder = new RequestParam.Builder(normalizedNumber, RequestParam.REQUEST_AVATAR, avatarlistener);
        RequestParam requestParam = new RequestParam(builder);
        RequestController.getInstance().request(requestParam);
    }

    private void setToolbar(){
        final Toolbar toolbar = (Toolbar) findViewById(R.id.full_avatar_toolbar);
        // If the layout has no toolbar, no action bar or title is set.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            if(!Utilities.isEmpty(contactName)){
                getSupportActionBar().setTitle(contactName);
            } else {
                getSupportActionBar().setTitle(normalizedNumber);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        mAvatarView = null;
    }

    private RequestListener<AvatarModel> avatarlistener = new RequestListener<AvatarModel>() {
        // Shared between the callback and the posted Runnable, which reads it on the UI thread.
        Bitmap avatar;
        @Override
        public void onRequestComplete(Object object) {
            // A null result or an error response leaves the current image in place.
            if (object != null){
                if(object instanceof AvatarModel){
                    avatar = ((AvatarModel)object).getBitmap();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (avatar != null) {
                            // The view is looked up again because onDestroy clears the field.
                            mAvatarView = (ImageView) findViewById(R.id.avatar_view);
                            mAvatarView.setImageBitmap(avatar);
                        }
                    }
                });

            }
        }

        @Override
        public void onResponseError(Object object) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
