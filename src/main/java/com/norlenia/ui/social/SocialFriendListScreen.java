/*
 * Hosts the friend-list fragment and shares an image with the friends the user picks. onCreate
 * reads optional extras for an image file path, a name and a share text, decodes the image file
 * when it exists, obtains the FacebookProvider and sets up the toolbar. The fragment reads and
 * replaces the selected-friend map through the listener methods. The done item sends a
 * HoodlePostRequest, records an analytics event, sets RESULT_OK and finishes without waiting,
 * while mListener reports the outcome as a toast.
 */
package com.norlenia.ui.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.request.HoodlePostRequest;
import com.norlenia.request.RequestListener;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.SocialPostResponse;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.ui.BaseActivity;
import com.norlenia.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialFriendListScreen extends BaseActivity implements
		SocialFriendListFragment.OnfriendeSelectedListener {

	private String mHoddleImagePath;
	private Bitmap mHoodleImage;
	/**
	 * Defaults to empty, so the analytics event gets a non-null label when no name extra is
	 * passed.
	 */
	private String mHoodleName="";
	private String mHoodleShareText;
	/**
	 * Starts empty. updateSelectedFriendList replaces it, and getSelectedfriendList returns
	 * whichever map is current.
	 */
	private HashMap<String, UserSocialProfile> mSelectedFriendList = new HashMap<String, UserSocialProfile>();
	/**
	 * Public so that the fragment's onCreateLoader can pass it to FriendListLoader.
	 */
	public FacebookProvider mFacebookProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		
		// Each extra is read only when it is present, so a missing key keeps its default: null for
		// the path and share text, empty for the name.
		if (extras != null && extras.getString("hoodle_image_file_path") != null) {
			mHoddleImagePath = extras.getString("hoodle_image_file_path");
		}
		
		if (extras != null && extras.getString("hoodle_name") != null) {
			mHoodleName = extras.getString("hoodle_name");
		}
		
		if (extras != null && extras.getString("hoodle_share_text") != null) {
			mHoodleShareText = extras.getString("hoodle_share_text");
		}
		
		// A missing file leaves mHoodleImage null. Any exception while opening, decoding or
		// closing is logged, and the screen carries on without the image.
		if(mHoddleImagePath != null){
			try {
				File hoodlefile = new File(mHoddleImagePath);
				if (hoodlefile.exists()) {
					FileInputStream hoodleStream = new FileInputStream(hoodlefile);
					try {
						mHoodleImage = BitmapFactory.decodeStream(hoodleStream);
					} finally {
						// The stream is closed in finally, whether or not decoding succeeds.
						hoodleStream.close();
					}
				}
			} catch (Exception e) {
				Logger.error("AvatarDaoImpl ::getAvatarFromDeviceStorage::error in fetching avatar");
				e.printStackTrace();
			}
		}
		mFacebookProvider = FacebookProvider.getInstance(this);
		setContentView(R.layout.social_friend_list);
		setUpToolBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.social_friendlist_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_friend_list_done) {
			shareHoodleAndFinish();
		}else if (id == android.R.id.home) {
			finish();
			// Up/Home cancels. RESULT_CANCELED goes to the parent activity when there is one,
			// otherwise to this activity.
			if (getParent() == null) {
				setResult(RESULT_CANCELED);
			} else {
				getParent().setResult(RESULT_CANCELED);
			}
			return true;
		}
		// The done item is not consumed above, so it and any other item fall through to the
		// superclass's result.
		return super.onOptionsItemSelected(item);
	}

	private void trackShareOnFacebook() {
		int contactCount = 0;
		if (mSelectedFriendList != null) {
			contactCount = mSelectedFriendList.size();
		}
		// The label ends with the selection size; with three selected friends it is
		// "labels_fb_hoodle_share:TAG:3".
		Utilities.recordEvent("hoodle_share_event", mHoodleName,
				"labels_fb_hoodle_share:TAG:" + contactCount);
	}
	
	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// Enabling the Up/Home button
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	private RequestListener<SocialPostResponse> mListener = new RequestListener<SocialPostResponse>() {

		@Override
		public void onRequestComplete(Object result) {
			// A success toast appears only for a SocialPostResponse whose isPostSucess is true;
			// any other result shows nothing.
			if (result instanceof SocialPostResponse
					&& ((SocialPostResponse) result).isPostSucess()) {
				
				// runOnUiThread shows the toast on the UI thread, whichever thread delivers the
				// callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utilities.showToast(getString(R.string.hoodle_share_sucess_msg));
					}
				});
			}
		}

		@Override
		public void onResponseError(Object error) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utilities.showToast(getString(R.string.hoodle_share_fail_msg));
				}
			});
		}
	};
	
	private void shareHoodleAndFinish() {
		ArrayList<String> list = null;
		// A null or empty selection sends a null id list rather than an empty one.
		if (mSelectedFriendList != null && mSelectedFriendList.size() > 0) {
			list = new ArrayList<String>(mSelectedFriendList.keySet());
		}
		
		HoodlePostRequest request = new HoodlePostRequest(
				SocialFriendListScreen.this, mHoodleImage,list,mHoodleShareText, mListener);
		// The request runs on its own while the activity finishes just below; its outcome arrives
		// only through mListener.
		request.execute();

		//track share of facebook
		trackShareOnFacebook();
		
		// As with cancel, RESULT_OK goes to the parent when there is one, otherwise to this
		// activity.
		if (getParent() == null) {
			setResult(RESULT_OK);
		} else {
			getParent().setResult(RESULT_OK);
		}
		finish();		
		
	}

	@Override
	public HashMap<String, UserSocialProfile> getSelectedfriendList() {
		return mSelectedFriendList;
	}

	@Override
	public void updateSelectedFriendList(
			HashMap<String, UserSocialProfile> mSelectedfriendList) {
		// Replaces the held map with the caller's, so later shares use the new map.
		this.mSelectedFriendList = mSelectedfriendList;
	}
	
	@Override
	public Bitmap getHoodleImage() {
		return mHoodleImage;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is also forwarded to the FacebookProvider when one has been
		// obtained.
		if (mFacebookProvider != null)
			mFacebookProvider.onActivityResult(requestCode, resultCode, data);
	}
}
