/*
 * Android screen where the user links or unlinks Facebook, Google and LinkedIn accounts, then
 * matches social contacts against the phonebook and shows their thumbnails in a grid. onCreate
 * creates the three providers, reads their session state into cached flags and binds buttons.
 * Clicks are routed by view id to opening a session, a delink confirmation or a contact match. A
 * successful match starts a phonebook sync, whose listener fills the thumbnail grid, and an upload
 * of the matched contacts. The cached flags must be refreshed by updateCommunityStatus before
 * updateUIComponent reads them, and the "sync_state" preference records that a match has been
 * attempted.
 */
package com.norlenia.ui.social;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.android.receivers.FbPostDefaultAlarmService;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.SyncPhonebookModel;
import com.norlenia.request.RequestListener;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.GoogleProvider;
import com.norlenia.socials.LinkedInProvider;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.SynchedContactsDao;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the click listener itself, so every bound button funnels into onClick and is told
 * apart by view id.
 */
public class SocialAccountsScreen extends BaseActivity implements View.OnClickListener {

	/**
	 * Cached session states, written only by updateCommunityStatus; updateUIComponent and the
	 * click routing read these copies rather than asking the providers again.
	 */
	private boolean mIsFacebookConnected = false;
	private boolean mIsGoogleConnected = false;
	private boolean mIsLinkedInConnected = false;

	private ImageButton mFacebookActionBtn = null;
	private ImageButton mGoogleActionBtn = null;
	private ImageButton mLinkedInActionBtn = null;
	private ImageButton mFacebookStatusBtn = null;
	private ImageButton mGoogleStatusBtn = null;
	private ImageButton mLinkedInStatusBtn = null;

	private Button mMatchCountinueBtn = null;
	private Button mSkipButton = null;

	/**
	 * Provider chosen by the latest link or delink action; onActivityResult forwards results to
	 * it, and it stays null until such an action happens.
	 */
	private BaseCommunity mBaseSocialProvider = null;

	/**
	 * Facebook comes from a shared getInstance while Google and LinkedIn are created anew for each
	 * activity in onCreate.
	 */
	private BaseCommunity mFacebookProvider = null;
	private BaseCommunity mGoogleProvider = null;
	private BaseCommunity mLinkedInProvider = null;
	
	private Toolbar mToolbar;
	
	/**
	 * Created by deactivateButtons and set back to null after each dismiss, so the later isShowing
	 * checks skip a dialog that is already gone.
	 */
	private ProgressDialog mSocialMatchProgressBar = null;
	
	/**
	 * Created lazily by initShowSyncImagesUIComponent, which is why the delink path checks it for
	 * null.
	 */
	private SocialImagesAdapter mSocialImagesAdapter;
	
	private GridView mImageGridView = null;

	/**
	 * Receives the phonebook sync progress: per-contact SyncPhonebookModel values, then one with
	 * mIsSyncComplete set, which re-enables the buttons; values of any other type are ignored.
	 */
	private RequestListener<Object> mSyncWithPhonebookListener = new RequestListener<Object>() {

		@Override
		public void onRequestComplete(Object value) {
			// check whether the sync is done or not
			if (value != null && value instanceof SyncPhonebookModel) {
				SyncPhonebookModel syncPhonebookModel = (SyncPhonebookModel) value;
				if (syncPhonebookModel.mIsSyncComplete) {
					App.getInstance().showToast(getString(R.string.match_sync_success), Toast.LENGTH_SHORT);
					activateButtons();
				} else {
					// Intermediate models without an avatar are dropped, so the grid only ever
					// holds contacts that have a picture.
					if (syncPhonebookModel.mAvatarBitmap != null) {
						mSocialImagesAdapter.addItem(syncPhonebookModel);
					}
				}
			}
		}

		@Override
		public void onResponseError(Object value) {
			App.getInstance().showToast(getString(R.string.match_sync_failed), Toast.LENGTH_SHORT);
			activateButtons();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_accounts_screen);

		// Providers must exist before updateCommunityStatus queries their sessions, and the flags
		// must be set before initUIComponent calls updateUIComponent.
		mFacebookProvider = FacebookProvider.getInstance(this);
		mGoogleProvider = new GoogleProvider(this);
		mLinkedInProvider = new LinkedInProvider(this);

		updateCommunityStatus();
		initUIComponent();

		// After an earlier match, the grid of already synced contacts is rebuilt on every launch
		// of the screen.
		if (isContactsSynched()) {
			updateSynchedContactsImagesOnScreen();
		}
	}

	/**
	 * Nothing is shown when the DAO returns no synced contacts; otherwise thumbnails are looked up
	 * one by one on a new thread, and each one found is posted back to the UI thread as a fresh
	 * model.
	 */
	private void updateSynchedContactsImagesOnScreen() {
		final Map<String, UserSocialProfile> synchedProfiles = new SynchedContactsDao().getSynchedContacts();

		if (synchedProfiles.size() > 0) {
			// Runs on the UI thread before the worker starts, so the adapter already exists when
			// the posted runnables call addItem.
			initShowSyncImagesUIComponent();

			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					PhonebookQueryHandler newInstanceSync = PhonebookQueryHandler.newInstanceSync();
					Collection<UserSocialProfile> values = synchedProfiles.values();
					Iterator<UserSocialProfile> iterator = values.iterator();
					while (iterator.hasNext()) {
						UserSocialProfile userSocialProfile = iterator.next();
						// Final locals let the inner UI runnable capture this contact's id and
						// thumbnail; contacts whose thumbnail lookup returns null are skipped.
						final String contactId = userSocialProfile.getContactId();
						final Bitmap thumbnail = newInstanceSync.getContactThumbnailById(contactId);
						if (thumbnail != null) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									SyncPhonebookModel model = new SyncPhonebookModel();
									model.mAvatarBitmap = thumbnail;
									model.mContactId = contactId;
									mSocialImagesAdapter.addItem(model);
								}
							});
						}
					}
				}
			};

			new Thread(runnable).start();
		}
	}

	/**
	 * Called after every link, delink and match result so the cached flags follow the providers'
	 * real session state.
	 */
	private void updateCommunityStatus() {
		mIsFacebookConnected = mFacebookProvider.isSessionConnected();
		mIsGoogleConnected = mGoogleProvider.isSessionConnected();
		mIsLinkedInConnected=mLinkedInProvider.isSessionConnected();
	}

	/**
	 * The LinkedIn action button and the match button get their listeners in updateUIComponent
	 * depending on connection state; the LinkedIn status button is never given one.
	 */
	private void initUIComponent() {
		mFacebookActionBtn = (ImageButton) findViewById(R.id.facebook_account_action);
		mFacebookStatusBtn = (ImageButton) findViewById(R.id.facebook_account_status);
		mGoogleActionBtn = (ImageButton) findViewById(R.id.google_account_action);
		mGoogleStatusBtn = (ImageButton) findViewById(R.id.google_account_status);
		mLinkedInActionBtn = (ImageButton) findViewById(R.id.linkedin_account_action);
		mLinkedInStatusBtn = (ImageButton) findViewById(R.id.linkedin_account_status);
		mMatchCountinueBtn = (Button) findViewById(R.id.social_action_match_button);
		mSkipButton = (Button) findViewById(R.id.social_action_skip_button);

		mFacebookActionBtn.setOnClickListener(this);
		mGoogleActionBtn.setOnClickListener(this);
		mSkipButton.setOnClickListener(this);
		mFacebookStatusBtn.setOnClickListener(this);
		mGoogleStatusBtn.setOnClickListener(this);
		setToolbar();

		updateUIComponent();
	}
	/**
	 * The toolbar is optional; if the layout has no view with this id, the action bar is left
	 * untouched.
	 */
	private void setToolbar() {
		mToolbar = (Toolbar)findViewById(R.id.toolbar_socail_account_screen);
		if(mToolbar!=null){
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.settings_add_social_account));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's up arrow simply closes this screen.
		if(item.getItemId()==android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Connected accounts show a check, Facebook and Google show a plus otherwise, and the match
	 * button is enabled when at least one of the three is connected. Example: only Google
	 * connected gives Google a check, Facebook a plus, match enabled, and the skip text set to
	 * done.
	 */
	private void updateUIComponent() {
	boolean isContactSyncable=false;
		if (mIsFacebookConnected) {
			mFacebookStatusBtn.setBackgroundResource(R.drawable.s_check);
			isContactSyncable=true;
		} else {
			mFacebookStatusBtn.setBackgroundResource(R.drawable.plus_icon);
		}

		if (mIsGoogleConnected) {
			mGoogleStatusBtn.setBackgroundResource(R.drawable.s_check);
			isContactSyncable=true;
		} else {
			mGoogleStatusBtn.setBackgroundResource(R.drawable.plus_icon);
		}
		
		// A connected LinkedIn account loses its click listener and is disabled, so it cannot be
		// tapped again from here; when it is not connected its status background is left as it
		// was.
		if (mIsLinkedInConnected) {
			mLinkedInActionBtn.setEnabled(false);
			mLinkedInStatusBtn.setBackgroundResource(R.drawable.s_check);
			mLinkedInActionBtn.setOnClickListener(null);
			isContactSyncable=true;
		} else {
			mLinkedInActionBtn.setOnClickListener(this);
		}
		
		mMatchCountinueBtn.setEnabled(isContactSyncable);
		if (isContactSyncable) {
			mMatchCountinueBtn.setOnClickListener(this);
			mSkipButton.setText(getString(R.string.titlebar_done_button_done));
		} else {
			mMatchCountinueBtn.setOnClickListener(null);
			mSkipButton.setText(getString(R.string.registration_bar_skip_text));
		}

		// Hidden at the end whatever text was set above.
		mSkipButton.setVisibility(View.GONE);
	}
	
	private void startCallLogScreen() {
		startActivity(IntentFactory.getAppMainScreenIntent(this));
	}

	/**
	 * The Facebook provider is always given the result, and the provider of the latest action is
	 * given it as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mFacebookProvider != null) {
			mFacebookProvider.onActivityResult(requestCode, resultCode, data);
		}

		if (mBaseSocialProvider != null) {
			mBaseSocialProvider.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	/**
	 * Skip is handled before the network check so the screen can be closed offline; every other
	 * button needs a network. Facebook and Google buttons toggle between linking when disconnected
	 * and a delink confirmation when connected, LinkedIn always tries to link, and match starts
	 * the contact match.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.social_action_skip_button) {
			finish();
			return;
		}

		if (!Utilities.isNetworkAvailable()) {
			Utilities.showToast(getString(R.string.no_network_available_text));
			return;
		}

		if (viewId == R.id.facebook_account_action
				|| viewId == R.id.facebook_account_status) {
			if (!mIsFacebookConnected) {
				openCommunitySession("FACEBOOK_V2");
			} else {
				showDelinkDialog("FACEBOOK_V2");
			}
		} else if (viewId == R.id.google_account_action
				|| viewId == R.id.google_account_status) {
			if (!mIsGoogleConnected) {
				openCommunitySession("GOOGLE_PLUS");
			} else {
				showDelinkDialog("GOOGLE_PLUS");
			}
		} else if(viewId==R.id.linkedin_account_action){
			openCommunitySession("LINKED_IN");
		}else if (viewId == R.id.social_action_match_button) {
			mSkipButton.setText(getString(R.string.titlebar_done_button_done));
			startMatchSocialContacts();
		}
	}

	/**
	 * Maps the type string to its provider and keeps it in mBaseSocialProvider for
	 * onActivityResult; onClick only passes the three known types. Both callbacks hop to
	 * runOnUiThread before touching views.
	 */
	private void openCommunitySession(final String socialType) {
		if (socialType.equals("FACEBOOK_V2"))
			mBaseSocialProvider = mFacebookProvider;
		else if (socialType.equals("GOOGLE_PLUS"))
			mBaseSocialProvider = mGoogleProvider;
		else if(socialType.equals("LINKED_IN")){
			mBaseSocialProvider=mLinkedInProvider;
		}

		mBaseSocialProvider.openCommunitySession(new BaseCommunity.AccessTokenListener() {

			@Override
			public void onLoadError() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Of the three providers, only a Google error changes the UI, by disabling
						// both Google buttons; errors from the others are silent.
						if (socialType.equals("GOOGLE_PLUS")) {
							disableGoogleButton();
						}
					}
				});
			}

			@Override
			public void onLoadComplete(final String accessToken) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or empty token counts as a failed link. A real token refreshes
						// flags and buttons and may schedule the Facebook default post alarm; the
						// failure toast is skipped once the activity is finishing.
						if (!Utilities.isEmpty(accessToken)) {
							Logger.info("Social account session opened");

							updateCommunityStatus();
							updateUIComponent();
							registerAlarmForDefaultFBPost();
						} else {
							if (SocialAccountsScreen.this != null && !SocialAccountsScreen.this.isFinishing()) {
								Utilities.showToast(SocialAccountsScreen.this, getString(R.string.social_link_failed));
							}
						}
					}
				});

			}
		}, BaseCommunity.SessionStateType.STATE_READ);

	}

	/**
	 * OK runs the delink and then dismisses; cancel only dismisses. Nothing is shown if the
	 * activity is already finishing.
	 */
	private void showDelinkDialog(final String socialType) {
		CustomDialogFragment dialog = CustomDialogFragment.newInstance();
		dialog.setMessage(R.string.delink_social_dialog_msg);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				delinkSocialCommunity(socialType);

				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		if(!isFinishing())
		{
		dialog.show(getFragmentManager(), "dialog");
		}
	}

	/**
	 * Only Facebook and Google are mapped here; Facebook also clears the friend list cached in
	 * App. Any other type keeps whatever provider mBaseSocialProvider already holds.
	 */
	protected void delinkSocialCommunity(final String socialType) {
		if (socialType.equals("FACEBOOK_V2")) {
			mBaseSocialProvider = mFacebookProvider;
			App.getInstance().setfriendListData(null);
		} else if (socialType.equals("GOOGLE_PLUS")) {
			mBaseSocialProvider = mGoogleProvider;
		}

		if (mBaseSocialProvider != null) {
			RequestController.getInstance().unSyncSocialContacts(socialType, mBaseSocialProvider,
					new RequestListener<Object>() {

						@Override
						public void onResponseError(Object error) {
							App.getInstance().showToast(getString(R.string.delink_failed), Toast.LENGTH_SHORT);
						}

						@Override
						public void onRequestComplete(final Object value) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									
									// A non-null value is cast to a String contact id and removed
									// from the grid; a null value is handled as the end of the
									// unlink, which refreshes state, cancels the Facebook alarm
									// and hides the panel once the grid is empty.
									if (value != null) {
										if(mSocialImagesAdapter!=null)
										{
											mSocialImagesAdapter.removeItem((String) value);
										}
									} else {
										updateCommunityStatus();
										updateUIComponent();
										Utilities.showToast(getString(R.string.delink_success));
										cancelAlarmForDefaultFBPost(socialType);
										if(mSocialImagesAdapter!=null && mSocialImagesAdapter.isEmpty())
										{
											unSyncImagesUIComponent();
										}
									}
								}
							});

						}
					});
		}

	}
	
	/**
	 * Picks the match toast: after an earlier match it reports new matches, or that there are none
	 * when size is 0; on the first match it reports the count even when 0. Example: size 3 with
	 * sync_state true gives new_sync_matched_contacts filled with 3.
	 */
	private String getToastTextValue(int size)
	{
		if (isContactsSynched()) {
			if(size>0){
				return getString(R.string.new_sync_matched_contacts,size);
			}else{
				return getString(R.string.not_new_matched_contacts);
			}
		} else {
			return getString(R.string.sync_matched_contacts,size);
		} 
	}

	/**
	 * Dismissing here keeps an open progress dialog from outliving its window when the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSocialMatchProgressBar != null && mSocialMatchProgressBar.isShowing()) {
			mSocialMatchProgressBar.dismiss();
			mSocialMatchProgressBar = null;
		}
	}

	/**
	 * Shows the progress dialog and disables the buttons before the request; the error path still
	 * marks sync_state and re-enables the buttons.
	 */
	private void startMatchSocialContacts() {
		deactivateButtons();
		
		RequestController.getInstance().matchSocialContacts(this, new RequestListener<Object>() {

			@Override
			public void onResponseError(Object error) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utilities.showToast(getString(R.string.social_contact_match_error));
						if (!isContactsSynched()) {
							HellowPreferences.putBoolean("sync_state", true);
						}
						activateButtons();
					}
				});
			}

			@Override
			public void onRequestComplete(final Object value) {
				if (value != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					
							@SuppressWarnings("unchecked")
							Map<String, UserSocialProfile> socialContactsList = (Map<String, UserSocialProfile>) value;
							int size = socialContactsList.size();
							Utilities.showToast(getToastTextValue(size));
							// When size is above 0 the buttons stay disabled after this dismiss
							// until the phonebook sync listener calls activateButtons.
							if (mSocialMatchProgressBar != null && mSocialMatchProgressBar.isShowing()) {
								mSocialMatchProgressBar.dismiss();
								mSocialMatchProgressBar = null;
							}

							updateCommunityStatus();
							updateUIComponent();
							
							// Both the phonebook sync and the server upload are started with the
							// same matched map.
							if (size > 0) {
								syncMatchedContactWithPhonebbok(socialContactsList);
								uploadMatchedContactToServer(socialContactsList);
							}else{
								activateButtons();
							}
							
							// Set after getToastTextValue has run, so the first match uses the
							// first-sync message.
							if (!isContactsSynched()) {
								HellowPreferences.putBoolean("sync_state", true);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Adds one UploadSourceModel per provider whose session is connected right now, pairing its
	 * type string with the value stored under that provider's preference key. Example: Facebook
	 * and LinkedIn connected give two entries, FACEBOOK_V2 then LINKED_IN.
	 */
	private void uploadMatchedContactToServer(Map<String, UserSocialProfile> socialContactsList ) {
		RequestController requestController = RequestController.getInstance();
		List<UploadSourceModel> sourceList = new ArrayList<SocialAccountsScreen.UploadSourceModel>();
		if(mFacebookProvider.isSessionConnected()){
			UploadSourceModel uploadSourceModel=new UploadSourceModel();
			uploadSourceModel.value=HellowPreferences.getString("facebook_state");
			uploadSourceModel.source="FACEBOOK_V2";
			sourceList.add(uploadSourceModel);
		}
		
		if(mGoogleProvider.isSessionConnected()){
			UploadSourceModel uploadSourceModel=new UploadSourceModel();
			uploadSourceModel.value=HellowPreferences.getString("google_state");
			uploadSourceModel.source="GOOGLE_PLUS";
			sourceList.add(uploadSourceModel);
		}
		
		if(mLinkedInProvider.isSessionConnected()){
			UploadSourceModel uploadSourceModel=new UploadSourceModel();
			uploadSourceModel.value=HellowPreferences.getString("linkedin_state");
			uploadSourceModel.source="LINKED_IN";
			sourceList.add(uploadSourceModel);
		}
		
		requestController.uploadMatchedContacts(sourceList,socialContactsList , new RequestListener<Object>() {

			@Override
			public void onResponseError(Object value) {
				App.getInstance().showToast(getString(R.string.match_contact_upload_failed),Toast.LENGTH_SHORT);
			}

			@Override
			public void onRequestComplete(Object value) {
				App.getInstance().showToast(getString(R.string.match_contact_upload_success),Toast.LENGTH_SHORT);
				
			}
		});
	}

	/**
	 * The panel and adapter are prepared first so mSyncWithPhonebookListener can add items as
	 * results arrive.
	 */
	private void syncMatchedContactWithPhonebbok(Map<String, UserSocialProfile> socialContactsList) {
		initShowSyncImagesUIComponent();
		
		RequestController.getInstance().syncMatchedContactsWIthPhonebook(this, socialContactsList, mSyncWithPhonebookListener);
	}

	/**
	 * Adapter and grid are bound only on the first call; later calls just reveal the panel, so
	 * thumbnails already added are kept.
	 */
	private void initShowSyncImagesUIComponent() {
		
		if(mSocialImagesAdapter==null)
		{
		mSocialImagesAdapter=new SocialImagesAdapter(getApplicationContext());
		mImageGridView=(GridView) findViewById(R.id.social_matched_contacts_grid);
		mImageGridView.setAdapter(mSocialImagesAdapter);
		}
		
		LinearLayout alpha = (LinearLayout)findViewById(R.id.alpha_layout);
		LinearLayout matchCountScreen =(LinearLayout)findViewById(R.id.social_matched_images);
		matchCountScreen.setVisibility(View.VISIBLE);
		alpha.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Hides the panel only; the adapter and its items stay.
	 */
	private void unSyncImagesUIComponent()
	{
		LinearLayout alpha = (LinearLayout)findViewById(R.id.alpha_layout);
		LinearLayout matchCountScreen =(LinearLayout)findViewById(R.id.social_matched_images);
		matchCountScreen.setVisibility(View.GONE);
		alpha.setVisibility(View.GONE);
	}

	/**
	 * True once a match has been attempted, whether it succeeded or failed; it decides whether
	 * synced thumbnails load on start and which toast text is used.
	 */
	private boolean isContactsSynched() {
		return HellowPreferences.getBoolean("sync_state");
	}

	/**
	 * Posted to the main looper so it can be called from request callbacks on any thread. Only the
	 * Facebook and Google buttons are re-enabled; LinkedIn and match are left as they are.
	 */
	private void activateButtons() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (mSocialMatchProgressBar != null && mSocialMatchProgressBar.isShowing()) {
					mSocialMatchProgressBar.dismiss();
					mSocialMatchProgressBar = null;
				}

				mFacebookActionBtn.setEnabled(true);
				mGoogleActionBtn.setEnabled(true);
				mFacebookStatusBtn.setEnabled(true);
				mGoogleStatusBtn.setEnabled(true);
			}
		});
	}

	/**
	 * Builds a new non-cancelable dialog on each call, so the user cannot dismiss it while a match
	 * runs.
	 */
	private void deactivateButtons() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				mSocialMatchProgressBar = new ProgressDialog(SocialAccountsScreen.this);
				mSocialMatchProgressBar.setIndeterminate(true);
				mSocialMatchProgressBar.setCancelable(false);
				mSocialMatchProgressBar.setMessage(getString(R.string.progress_bar_syncing));
				mSocialMatchProgressBar.show();

				mFacebookActionBtn.setEnabled(false);
				mGoogleActionBtn.setEnabled(false);
				mFacebookStatusBtn.setEnabled(false);
				mGoogleStatusBtn.setEnabled(false);
			}
		});

	}
	
	/**
	 * Runs only when Facebook is connected and posting is enabled, and registers the alarm only
	 * when no matching broadcast is pending, so linking again does not add a second alarm.
	 */
	private void registerAlarmForDefaultFBPost()
	{
		boolean isAlarmUp = false;
		if(mIsFacebookConnected && Utilities.isFbPostEnabled()){
			// FLAG_NO_CREATE returns null when no such alarm intent is pending yet
			isAlarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 0,
			        new Intent("com.norlenia.action.show_deafult_fb_post"),
			        PendingIntent.FLAG_NO_CREATE) != null);
	
			if (!isAlarmUp) {
				new FbPostDefaultAlarmService().registerAlarmForDefaultFBPost();
	
			}
		}
	}
	
	/**
	 * Only unlinking Facebook cancels the alarm; other types leave it running.
	 */
	private void cancelAlarmForDefaultFBPost(String socialType)
	{
		if(socialType.equals("FACEBOOK_V2")){
			new FbPostDefaultAlarmService().cancelAlarmForDefaultFBPost();
		}
	}
	
	/**
	 * Used when a Google session fails to open, leaving both Google buttons disabled.
	 */
	private void disableGoogleButton()
	{
		mGoogleActionBtn.setEnabled(false);
		mGoogleStatusBtn.setEnabled(false);
	}
	/**
	 * Holder built in uploadMatchedContactToServer: source is the provider type string and value
	 * is that provider's stored preference string.
	 */
	public static class UploadSourceModel
	{
		public String value;
		public String source;
	}

}
