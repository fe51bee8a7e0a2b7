/*
 * Signs the user in with Facebook and copies their profile into the shared User instance.
 * onCreateView wires the login button and gets a provider, with accessTokenListener as its
 * callback, and onActivityResult passes login results back to that provider. A non-empty token
 * shows a progress dialog and loads the profile, which sets the user's first and last name. When
 * an avatar URL is present, RetrieveProfilePicTask downloads the picture and stores it as JPEG
 * bytes. The "user_sync_facebook" flag is set and the dialog dismissed only once a non-null
 * profile has been handled, so a null profile or a load error dismisses without setting the flag.
 */
package com.norlenia.ui.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.FacebookLoginButton;
import com.norlenia.utils.Constants;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Class for Facebook Authentication during Login/Registration process
 * 
 * Extends {@link android.support.v4.app.Fragment Fragment}
 */
public class FBRegistrationFragment extends Fragment {

	/**
	 * Holds at most one dialog; showProgressDialog dismisses any previous one before creating a
	 * new one.
	 */
	private ProgressDialog mProgressDialog;

	/** Facebook provider object **/
	private BaseCommunity mFacebookProvider;

	/** The facebook login button. */
	private FacebookLoginButton facebookLoginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final Activity activity = getActivity();

		// mFacebookProvider is only set in onCreateView, so results that arrive earlier, or while
		// the activity is finishing, are dropped.
		if (mFacebookProvider != null && activity != null && !activity.isFinishing()) {
			mFacebookProvider.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Load the user's Facebook profile once the session is opened
	 * 
	 * @param accessToken
	 *            - Facebook Session token
	 * 
	 */
	private void onFacebookSessionOpened(String accessToken) {

		// Relies on mFacebookProvider being set, which holds because this is reached only through
		// the listener registered in onCreateView.
		mFacebookProvider.getUserSocialProfile(new BaseCommunity.UserProfileListener() {

			@Override
			public void onLoadComplete(UserSocialProfile userProfile) {
				if (userProfile != null) {

					User user = User.getInstance();

					user.setFirstName(userProfile.getFirstName());
					user.setLastName(userProfile.getLastName());

					// On the avatar path, setting the flag and dismissing the dialog are left to
					// onPostExecute, after the download.
					if (userProfile.getAvatarUrl() != null)
						new RetrieveProfilePicTask().execute(userProfile.getAvatarUrl());
					else {
						HellowPreferences.putBoolean("user_sync_facebook", true);
						dismissProgressDialog();
					}

				} else {
					dismissProgressDialog();
				}
			}

			@Override
			public void onLoadError() {
				dismissProgressDialog();
				Logger.info("Facebook profile read error");
			}
		});
	}

	/**
	 * Dismiss progress dialog
	 */
	private void dismissProgressDialog() {
		// Dismissing can throw IllegalArgumentException, so it is caught and logged rather than
		// crashing.
		try {
			Activity activity = getActivity();

			if (activity != null && !activity.isFinishing()) {
				// Setting the field to null after dismissing lets a later call skip this block.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		} catch (IllegalArgumentException e) {
			Logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Shows a dialog to client if network call is required
	 * 
	 */
	private void showProgressDialog(int messageResId) {
		// dismis if progress dialog already showing.
		dismissProgressDialog();
		Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {
			// Create progress dialog.
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(messageResId));
			mProgressDialog.show();
		}
	}

	/**
	 * Callback listener to get Facebook access token
	 */
	private BaseCommunity.AccessTokenListener accessTokenListener = new BaseCommunity.AccessTokenListener() {

		public void onLoadComplete(String accessToken) {
			// An empty token shows a toast only while the fragment is attached, because getString
			// needs an attached fragment.
			if (Utilities.isEmpty(accessToken) == false) {
				showProgressDialog(R.string.progress_bar_syncing);
				onFacebookSessionOpened(accessToken);
			} else {

				Activity activity = getActivity();

				if (activity != null && !activity.isFinishing() && isAdded()) {
					Utilities.showToast(getString(R.string.social_link_failed));
				}
			}
		}

		public void onLoadError() {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fb_registeration_fragment, container, false);

		facebookLoginButton = (FacebookLoginButton) view.findViewById(R.id.facebook_authButton);
		facebookLoginButton.setReadPermissions(Constants.FACEBOOK_READ_PERMISSIONS);
		facebookLoginButton.setFragment(this);

		mFacebookProvider = FacebookProvider.getInstance(this, accessTokenListener);

		return view;
	}

	class RetrieveProfilePicTask extends AsyncTask<String, Void, Bitmap> {

		protected Bitmap doInBackground(String... urls) {
			try {
				// Only the first URL is used.
				URL url = new URL(urls[0]);
				InputStream stream = url.openConnection().getInputStream();
				try {
					// BitmapFactory returns null for data it cannot decode, which leaves the
					// avatar unchanged.
					return BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An IOException also ends with null, so the flag is still set without a picture.
			return null;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {

				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				// Compressing.
				result.compress(Bitmap.CompressFormat.JPEG, 100, stream);

				// Getting byte[].
				final byte[] data = stream.toByteArray();

				User.getInstance().setAvatar(data);

			}
			// Runs whether or not a bitmap was decoded, so the sync counts as done even without an
			// avatar.
			HellowPreferences.putBoolean("user_sync_facebook", true);
			dismissProgressDialog();
		}
	}
}
