/*
 * Connects a Google API client with the Plus API and login scope for the current user's email,
 * then fetches an OAuth access token on a background thread and stores it under the "google_state"
 * preference. openCommunitySession either reuses a connected client and requests the token
 * directly, or builds and connects the client so that onConnected fetches it. Connection failures
 * and recoverable token errors launch resolution activities, whose results come back through
 * onActivityResult and trigger a reconnect. getSocialFriendList blocks its caller on a shared lock
 * until the people callback fills the caller's map and notifies, or until two minutes pass.
 */
package com.norlenia.socials;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.Utilities;

import java.io.IOException;
import java.util.Map;

public class GoogleProvider extends BaseCommunity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = GoogleProvider.class.getSimpleName();
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Request code for the connection-resolution activity started in onConnectionFailed;
	 * onActivityResult matches it.
	 */
	private final int RC_SIGN_IN = 0;
	/**
	 * Request code for the consent activity started when getToken catches
	 * UserRecoverableAuthException.
	 */
	private final int RC_AUTH_ERROR = 2;
	/**
	 * Static, so it is shared by every instance. openGoogleSession sets it before connecting.
	 * onConnected, delinkCommunity and a resolution activity that returns without RESULT_OK clear
	 * it. onConnectionFailed shows resolution UI only while it is set.
	 */
	private static boolean mSignInClicked;
	/**
	 * Monitor that getSocialFriendList waits on and that ResultCallBack notifies.
	 */
	private Object lock = new Object();
	/**
	 * Listener from the most recent openCommunitySession; the token thread reports into it, so a
	 * later call replaces where an in-flight token is delivered.
	 */
	private AccessTokenListener listener;

	public GoogleProvider(Activity context) {
		super(context);
	}

	private static void setSigninClicked(boolean signInClicked) {
		mSignInClicked = signInClicked;
	}

	@Override
	public boolean isSessionConnected() {
		// A session counts as connected once a token string is stored. delinkCommunity writes null
		// here, and a SIGN_IN_REQUIRED people result removes the key.
		return HellowPreferences.getString("google_state") != null ? true
				: false;

	}

	@Override
	public boolean isSessionOpened(SessionStateType type) {

		// Reflects only the live client connection; the session type is ignored.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	@Override
	public void openCommunitySession(AccessTokenListener listener,
			SessionStateType type) {
		this.listener = listener;
		// Both a stored token and a live client are needed to skip connecting; the token is then
		// fetched again only when a listener was given.
		if (isSessionConnected() && isSessionOpened(type)) {
			if (listener != null)
				getToken();
		} else
			openGoogleSession();
	}

	/**
	 * To open a Google Session
	 */
	public void openGoogleSession() {
		// The client is built once and reused, so its account name is fixed to the email at build
		// time until delinkCommunity sets the field to null.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(mActivityContext)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN)
					.setAccountName(User.getInstance().getEmailId()).build();
		}
		// Setting the flag first lets onConnectionFailed show resolution UI for this attempt. An
		// already connected client is left alone and no token is fetched here.
		if (!mGoogleApiClient.isConnected()) {
			setSigninClicked(true);
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void publishEventFeed(SocialPostObject socialPostObject) {

	}

	@Override
	public void getSocialFriendList(Map<String, UserSocialProfile> friendList) {

		// The callback needs this lock to notify, and the caller holds it until wait releases it,
		// so a callback on another thread cannot notify before the wait begins.
		synchronized (lock) {
			ResultCallback<People.LoadPeopleResult> rc = new ResultCallBack(
					friendList);
			PendingResult<People.LoadPeopleResult> pendingPeople = Plus.PeopleApi
					.loadVisible(mGoogleApiClient, null);
			pendingPeople.setResultCallback(rc);
			try {
				Logger.debug(TAG, "getSocialFriendList");
				// Waits at most 120000 ms; on notify or timeout the caller gets the map as filled
				// so far, and an interrupt is only printed.
				lock.wait(2 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void publishAlbum(SocialPostObject socialObject,
			RequestListener<?> listener) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// On a cancelled result the flag is cleared, so a further failure on reconnect will not
		// relaunch UI; the client reconnects either way to get a fresh result.
		if (requestCode == RC_SIGN_IN) {
			if (responseCode != Activity.RESULT_OK) {
				setSigninClicked(false);
			}
			if (!mGoogleApiClient.isConnecting()) {
				// Reconnect unless a connection attempt is already in progress.
				mGoogleApiClient.connect();
			}
		} else if (requestCode == RC_AUTH_ERROR) {
			if (responseCode != Activity.RESULT_OK)
				setSigninClicked(false);

			if (!mGoogleApiClient.isConnecting()) {
				// Reconnect unless a connection attempt is already in progress.
				mGoogleApiClient.connect();
			}

		}
	}

	@Override
	public void getUserSocialProfile(final UserProfileListener listener) {
		String imageURL;
		try {
			// A null current person, and any exception such as a missing image, is reported
			// through onLoadError.
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				// get user's information
				Person currentUser = Plus.PeopleApi
						.getCurrentPerson(mGoogleApiClient);
				imageURL = currentUser.getImage().getUrl();
				// The email comes from the connected client's account, not from the User model.
				String emailId = Plus.AccountApi
						.getAccountName(mGoogleApiClient);

				// Replaces the last two characters with "480", so an image URL ending "sz=50"
				// becomes one ending "sz=480".
				String pictureUrl = imageURL.substring(0,
						imageURL.length() - 2) + "480";

				UserSocialProfile userSocialProfile = new UserSocialProfile();
				userSocialProfile.setUserId(currentUser.getId());
				userSocialProfile.setDisplayName(currentUser.getDisplayName());
				userSocialProfile.setEmailId(emailId);
				userSocialProfile.setAvatarUrl(pictureUrl);
				listener.onLoadComplete(userSocialProfile);
			} else
				listener.onLoadError();
		} catch (Exception exception) {
			exception.printStackTrace();
			listener.onLoadError();
		}
	}

	/**
	 * Converts loaded people into profiles keyed by lowercased display name. Each branch of
	 * onResult ends by notifying the lock so the waiting getSocialFriendList returns early.
	 */
	private class ResultCallBack implements
			ResultCallback<People.LoadPeopleResult> {
		Map<String, UserSocialProfile> friendList;

		public ResultCallBack(Map<String, UserSocialProfile> friendList) {
			this.friendList = friendList;
		}

		@Override
		public void onResult(People.LoadPeopleResult peopleData) {
			if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
				PersonBuffer personBuffer = peopleData.getPersonBuffer();

				try {
					int count = personBuffer.getCount();
					for (int i = 0; i < count; i++) {
						UserSocialProfile friend = new UserSocialProfile();
						friend.setDisplayName(personBuffer.get(i)
								.getDisplayName());
						String url = personBuffer.get(i).getImage().getUrl();
						if (url != null) {
							// Any existing size query is cut before "?sz=480" is added, so
							// "photo.jpg?sz=50" and "photo.jpg" both become "photo.jpg?sz=480".
							if (url.contains("?sz="))
								url = url.substring(0, url.indexOf("?sz="));
							StringBuffer sBuffer = new StringBuffer(url);
							sBuffer.append("?sz=").append(480);
							url = sBuffer.toString();
							friend.setAvatarUrl(url);
						}
						friend.setUserId(personBuffer.get(i).getId());
						friend.setSourceType("GOOGLE_PLUS");
						friend.setDuplicate(false);
						// Merge rule on the name key: a missing key gets the new friend. A stored
						// entry whose source type is the "GOOGLE_PLUS" literal is kept and marked
						// duplicate. Any other stored entry is replaced by the Google friend.
						UserSocialProfile socialProfile = friendList.get(friend
								.getDisplayName().toLowerCase());

						if (socialProfile == null)
							friendList.put(friend.getDisplayName().toLowerCase(),
									friend);
						else {
							if (socialProfile.getSourceType() == "GOOGLE_PLUS") {
								socialProfile.setDuplicate(true);
								friendList.put(socialProfile.getDisplayName()
										.toLowerCase(), socialProfile);
							} else
								friendList.put(
										friend.getDisplayName().toLowerCase(),
										friend);
						}
					}
				} finally {
					// Placed in finally so the buffer is released and the caller is woken even if
					// building a profile throws.
					personBuffer.close();
					synchronized (lock) {
						lock.notify();
					}
				}
			} else {
				Status status = peopleData.getStatus();
				Logger.debug(TAG, "Error requesting people data: " + status);
				if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
					// Dropping the stored token makes isSessionConnected false, so the next
					// openCommunitySession reconnects.
					HellowPreferences.removeKey("google_state");
					// Without a resolution, an error dialog is shown while the activity is alive.
					// With one, the code falls through to the log and notify below and shows no
					// UI.
					if (!status.hasResolution()) {
						if (mActivityContext != null
								&& !((Activity) mActivityContext).isFinishing())
							GooglePlayServicesUtil
									.getErrorDialog(status.getStatusCode(),
											(Activity) mActivityContext, 0).show();
						// Wakes the caller before returning.
						synchronized (lock) {
							lock.notify();
						}
						return;
					}
				}
				Logger.debug(TAG,
						"Error requesting people data: "
								+ peopleData.getStatus());
				synchronized (lock) {
					lock.notify();
				}
			}
		}
	}

	@Override
	public String getFriendProfilePictureUrl(String userID) {
		return null;
	}

	/**
	 * this method is to delink the community the user has authenticated
	 */
	@Override
	public boolean delinkCommunity() {

		// The token is cleared whatever the client state. The result is true only when a connected
		// client was disconnected, and nulling it makes openGoogleSession build a new one.
		HellowPreferences.putString("google_state", null);

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			setSigninClicked(false);
			mGoogleApiClient = null;
			return true;
		}
		return false;
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Clearing the flag means a later failure, such as after a reconnect from
		// onConnectionSuspended, shows no UI unless openGoogleSession set the flag again.
		setSigninClicked(false);
		getToken();

	}

	/**
	 * GoogleAuthUtil.getToken blocks, so it runs on a new thread, and listener callbacks arrive on
	 * that thread. IO and auth errors report null. A recoverable error instead starts the consent
	 * activity and leaves the listener uncalled.
	 */
	private void getToken() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The scope string matches Plus.SCOPE_PLUS_LOGIN requested when the client was
					// built.
					String accessToken = GoogleAuthUtil
							.getToken(App.getInstance(),
									User.getInstance().getEmailId(),
									"oauth2:https://www.googleapis.com/auth/plus.login");
					Logger.debug(TAG, "google access token received");
					HellowPreferences.putString("google_state",
							accessToken);
					if (listener != null)
						listener.onLoadComplete(accessToken);
				} catch (IOException e) {
					Logger.debug(TAG, e.toString());
					if (listener != null)
						listener.onLoadComplete(null);
				} catch (UserRecoverableAuthException e) {
					Logger.debug(TAG, e.toString());
					if (mActivityContext != null
							&& !((Activity) mActivityContext).isFinishing())
						((Activity) mActivityContext).startActivityForResult(
								e.getIntent(), RC_AUTH_ERROR);
				} catch (GoogleAuthException e) {
					Logger.debug(TAG, e.toString());
					if (listener != null)
						listener.onLoadComplete(null);
				}
			}

		}).start();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once without setting the sign-in flag, so a failure here shows no UI.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		/*
		 * Refer to the javadoc for ConnectionResult to see what error codes
		 * might be returned in onConnectionFailed.
		 */
		if (mSignInClicked) {
			if (result.hasResolution()) {

				Logger.debug(TAG, result.toString());
				try {
					// The resolution result returns through onActivityResult with RC_SIGN_IN; if
					// the intent was cancelled before sending, connect retries to get a new
					// result.
					if (mActivityContext != null
							&& !((Activity) mActivityContext).isFinishing())
						((Activity) mActivityContext).startIntentSenderForResult(
								result.getResolution().getIntentSender(),
								RC_SIGN_IN, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					/*
					 * The intent was canceled before it was sent; attempt to
					 * connect again to get an updated ConnectionResult.
					 */

					mGoogleApiClient.connect();
				}
			} else {
				if (mActivityContext != null
						&& !((Activity) mActivityContext).isFinishing()) {
					// An invalid account shows a toast and reports onLoadError; other codes show
					// the Play Services dialog and leave the listener uncalled.
					if (result.getErrorCode() == ConnectionResult.INVALID_ACCOUNT) {
						Utilities.showToast(mActivityContext
								,mActivityContext.getResources().getString(R.string.invalid_google_account));
						if(listener!=null)
						listener.onLoadError();
					} else {
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
								result.getErrorCode(),
								((Activity) mActivityContext), 0);
						if (mActivityContext != null
								&& !((Activity) mActivityContext).isFinishing())
							dialog.show();
					}
				}
			}
		}

	}

}
