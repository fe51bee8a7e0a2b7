/*
 * Runs the app's home screen: a drawer layout around a toolbar, a three-tab ViewPager and a banner
 * ad slot, plus the runtime-permission, account-token and Facebook invite flows. onCreate reads
 * the launch intent's extras, sets the layout and builds the toolbar, drawer and tabs, then picks
 * the starting tab. The layout must be set before any findViewById, and initUIComponent must run
 * before setUpTabIcons and updateTab, which both use the pager and tabs. Shared state ties the
 * callbacks together: mHomeScreenActionType decides the tab in onCreate and onNewIntent, and
 * sCallbackManager, set by the invite flow, is fed from onActivityResult. Delete-mode and
 * dialog-button callbacks from the fragments come back here and are passed to whichever registered
 * fragment is on the current page.
 */
package com.norlenia.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.logger.Logger;
import com.norlenia.model.CountryModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.services.phonebook.CallLogSyncService;
import com.norlenia.services.token.TokenService;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.calllog.CallLogFragment;
import com.norlenia.ui.common.RoundedImageView;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.rate.RateHolaaApp;
import com.norlenia.ui.registration.UploadHelper;
import com.norlenia.ui.search.SearchByNameNumberFragment;
import com.norlenia.ui.settings.DeleteCallLogDialogFragment;
import com.norlenia.utils.Constants;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.permissionHelper.ActivityManagePermission;
import com.norlenia.utils.permissionHelper.PermissionResult;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Listens to the call-log fragment's delete-mode changes and to the delete dialog's buttons, so
 * both fragment types can share one dialog hosted by this activity.
 */
public class AppMainActivity extends ActivityManagePermission implements CallLogFragment.CallLogDeleteActionListener,
		DeleteCallLogDialogFragment.DialogActionListener {

	// Member Variables
	public DrawerLayout mDrawerLayout;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private NavigationView mNavigationView;
	private ActionBarDrawerToggle mDrawerToggle;
	private SampleFragmentPagerAdapter mPagerAdapter;
	/**
	 * Taken from the "extra_call_log_action" byte extra and 0 when it is absent. A value of 1
	 * opens the third page, and 0 also triggers Google account validation in onCreate.
	 */
	private byte mHomeScreenActionType;
	/**
	 * Tracks whether delete mode is on, so repeated select or remove callbacks restyle the app bar
	 * only once per change.
	 */
	private boolean isDeleteViewSelected = false;

	/**
	 * Checked as a group by hasPermissions in onCreate; one missing entry counts as not granted.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE };

	// Static Variables
	private static String POSITION = "POSITION";

	/**
	 * Null until openDialogInvite runs. After that onActivityResult passes every result to it so
	 * the invite dialog's callback can fire.
	 */
	private CallbackManager sCallbackManager;

	/**
	 * The container for banner ads. It is emptied and hidden on every tab change before a new
	 * banner is requested.
	 */
	private FrameLayout adView;

	// Tab Navigation Button Icon Selector.
	private int[] imageResId = { R.drawable.call_detail_tab_selector, R.drawable.search_tab_selector,
			R.drawable.block_tab_selector };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialises the Facebook SDK before the invite dialog or the CallbackManager can be
		// used.
		FacebookSdk.sdkInitialize(this);
		mHomeScreenActionType = getIntent().getByteExtra("extra_call_log_action", (byte) 0);

		// The token check runs only on a plain launch (action type 0), not when the intent asks
		// for a particular tab.
		if (mHomeScreenActionType == 0) {
			TokenService tokenService = new TokenService(this);
			tokenService.validateGoogleAccount();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermissions(this, PERMISSIONS)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("Holaa: Permission Required");
				alertDialog
						.setMessage("This App worn't work properly unless you allow Holaa Services request for permissions. To continue open settings and allow all permissions.");
				alertDialog.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
			}
		}

		boolean uploadRqd = getIntent().getBooleanExtra("upload_reqd", false);
		String contactCardPhone = getIntent().getStringExtra("contact_card_phone");
		// A non-empty "contact_card_phone" extra opens the contact card at once, before this
		// screen's layout is built.
		if (!Utilities.isEmpty(contactCardPhone)) {
			openContactCardScreen(contactCardPhone);
		}

		// Must come before every findViewById call below, since the toolbar, drawer, pager and ad
		// container all come from this layout.
		setContentView(R.layout.navigationdrawer);
		adView = (FrameLayout) findViewById(R.id.frameLayout);
		setToolbar();
		// Starts the overlay and log-permission chain described at checkPermissions.
		checkPermissions();
		initUIComponent();
		setUpTabIcons();

		// Registration launch: stores app_state 3, shows the phonebook upload prompt through the
		// platform fragment manager, and records the event.
		if (getIntent().getBooleanExtra("IS_FROM_REGISTRATION", false)) {
			HellowPreferences.putInt("app_state", 3);
			UploadHelper.showUploadPhonebookOnRegistration(getFragmentManager());
			Utilities.recordEvent("sync_social_event", "action_sync_social_screen_create", "true");
		}

		// With "upload_reqd" set, starts the call log sync service and pushes phonebook delta
		// changes.
		if (uploadRqd) {
			startCallLogSync();
			UploadHelper.updateDeltaChanges();
		}
		// The pager starts at page 0, so moving it to page 1 or 2 fires the tab listener and loads
		// that tab's banner.
		updateTab();

		if (checkForFirstLaunchForGenderUpdate()) {
			Intent intent = IntentFactory.getGenderUpdateScreenIntent(this);
			startActivity(intent);
		}

		// Any exception from the video ad is swallowed so that an ad failure cannot stop onCreate.
		try {
			AdsProvider.getInstance().showVideoAds("home-video");
		} catch (Exception e) {
			// Do Nothing
		}
	}

	/**
	 * Returns false at the first permission not granted. It returns true when context or
	 * permissions is null, or when the array is empty.
	 */
	public boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Kept in a field so checkPermissions can dismiss the overlay dialog after the user returns
	 * with the permission granted.
	 */
	private AlertDialog actionWindowdialog;
	/**
	 * Blocked-permission dialog, dismissed by checkPermissions once the log permissions are
	 * granted.
	 */
	private AlertDialog alertDialog;

	/**
	 * Works as a loop: until overlay drawing is allowed, a dialog sends the user to settings, and
	 * onActivityResult calls this method again on return. Once it is allowed, the overlay dialog
	 * is closed and the log permissions are requested.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				systemAlertWindowPermission();
			} else {
				if (actionWindowdialog != null)
					actionWindowdialog.dismiss();
				// On grant, any open blocked-permission dialog is closed. A plain denial does
				// nothing. A permanent denial shows the dialog that leads to the app's settings
				// page.
				askCompactPermissions(Constants.PERMISSIONS_LOGS, new PermissionResult() {
					@Override public void permissionGranted() {
						if (alertDialog != null)
							alertDialog.dismiss();
					}

					@Override public void permissionDenied() {
					}

					@Override public void permissionForeverDenied() {
						blockedPermissionDialog();
					}
				});
			}
		}
	}

	/**
	 * Shows a dialog that cannot be dismissed by back or an outside touch; its only button opens
	 * the overlay settings page for this package.
	 */
	@TargetApi(Build.VERSION_CODES.M) @RequiresApi(api = Build.VERSION_CODES.M) private void systemAlertWindowPermission() {
		actionWindowdialog = new AlertDialog.Builder(this).setTitle(getString(R.string.allow_permission))
				.setMessage(getString(R.string.allow_draw_app_permission))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						// Request code 5469 brings the user back through onActivityResult into
						// checkPermissions.
						startActivityForResult(intent, 5469);
					}
				}).create();
		actionWindowdialog.setCancelable(false);
		actionWindowdialog.setCanceledOnTouchOutside(false);
		actionWindowdialog.show();
	}

	private void blockedPermissionDialog() {
		alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.blocked_permission_title))
				.setMessage(getString(R.string.blocked_permission_message))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						PackageManager packageManager = getPackageManager();
						// Opens the settings page only if some activity can handle the intent;
						// otherwise the button starts nothing.
						List list = packageManager.queryIntentActivities(intent, 0);
						if (list.size() > 0) {
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							// Request code 192 also goes through onActivityResult back into
							// checkPermissions.
							startActivityForResult(intent, 192);
						}
					}
				}).create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	private boolean checkForFirstLaunchForGenderUpdate() {
		if (User.getInstance().getUserGender() == User.GENDER_NOT_SET) {
			int currentversionCode = AppPreferences.getInt("sp_app_last_version", -1);
			int lastVersionCode = -1;
			if (lastVersionCode > currentversionCode) {
				AppPreferences.putInt("sp_app_last_version", lastVersionCode);
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the contact card for a bare number, with an empty name, marked as not a phonebook
	 * contact and tagged with this class's name as caller.
	 */
	private void openContactCardScreen(String contactCardPhone) {
		final Intent intent = IntentFactory.getContactCardIntent(this);
		intent.putExtra("name", "");
		intent.putExtra("isPhoneBookContact", false);
		intent.putExtra("number", contactCardPhone);
		intent.putExtra("caller", this.getClass().getName());
		startActivity(intent);
	}

	/**
	 * Checks that which tab will be opened. The value of the button is the
	 * reference of intent.
	 * <p/>
	 * <p>
	 * The search tab is opened by default.
	 * </p>
	 */
	private void updateTab() {
		// For example, an action type of 1 shows page index 2. Types 0 or 2 show index 1.
		if (mHomeScreenActionType == 1) {
			viewPager.setCurrentItem(2);
		} else {
			viewPager.setCurrentItem(1);
		}
	}

	/**
	 * Initialize toolbar.
	 */
	private void setToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// The drawer icon is used as the up indicator, so tapping it reaches onOptionsItemSelected
		// as android.R.id.home.
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_drawer_indicator);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.logo);
	}

	/**
	 * Initialise UI Component of the screen.
	 */
	private void initUIComponent() {
		// Assigned before initNavigationDrawerHeaderView, which uses it for the header click
		// handler and the drawer toggle.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		initNavigationDrawerHeaderView();
		// Find the view pager that will allow the user to swipe between fragments
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Create an adapter that know which fragment should be shown on each page
		mPagerAdapter = new SampleFragmentPagerAdapter(getSupportFragmentManager(), this);
		// Set the adapter used by the view-pager.
		viewPager.setAdapter(mPagerAdapter);
		// Give the ViewPager to the TabLayout
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Unselecting clears and hides the ad slot. Selecting does the same and then asks for the
		// banner that matches the new position, so only one banner is shown at a time.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override public void onTabSelected(TabLayout.Tab tab) {
				adView.removeAllViews();
				adView.setVisibility(View.GONE);
				showGoogleBannerAd(adView, tab.getPosition());
			}

			@Override public void onTabUnselected(TabLayout.Tab tab) {
				adView.removeAllViews();
				adView.setVisibility(View.GONE);
			}

			@Override public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * On click of Hoodle Button
	 *
	 * @param view
	 */
	public void onHoodleBtnClicked(View view) {
		// Opens the screen for the default hoodle type.
		final Intent intent = IntentFactory.getHoodleScreenIntent(this, HoodleFactory.DEFAULT_HOODLE_TYPE);
		startActivity(intent);
	}

	/**
	 * Sets the icon for the navigation button with corresponding tab position.
	 */
	private void setUpTabIcons() {
		// Requires the adapter to create at least three pages; getTabAt returns null for a missing
		// index, and setIcon would then throw.
		tabLayout.getTabAt(0).setIcon(imageResId[0]);
		tabLayout.getTabAt(1).setIcon(imageResId[1]);
		tabLayout.getTabAt(2).setIcon(imageResId[2]);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the selected tab. onRestoreInstanceState runs after onCreate, so the restored page
		// replaces the one updateTab chose.
		savedInstanceState.putInt(POSITION, tabLayout.getSelectedTabPosition());
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the drawer and refreshes the header from the current User. Opening it by swipe
		// refreshes it too, through onDrawerOpened.
		case android.R.id.home:
			mDrawerLayout.openDrawer(GravityCompat.START);
			updateNavigationDrawerView();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returning true marks the tapped item as selected in the navigation view.
	 */
	private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						selectDrawerItem(menuItem);
						return true;
					}
				});
	}

	/**
	 * Saves only when the new id is non-empty and differs from the stored one ignoring case. For
	 * example, "Name" against "name" saves nothing.
	 */
	private void validateAndUpdateUserEmailId(String emailId) {
		final User currentUser = User.getInstance();
		final String currentUserEmailId = currentUser.getEmailId();
		if (!Utilities.isEmpty(emailId) && !emailId.equalsIgnoreCase(currentUserEmailId)) {
			currentUser.setEmailId(emailId);
			UserDataController.getInstance().saveUser(currentUser);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This must run for every result so the Facebook invite callback receives its own request
		// codes.
		if (sCallbackManager != null) sCallbackManager.onActivityResult(requestCode, resultCode, data);
		// Request code 1223 carries the chosen account name. On success the email is updated and a
		// token is fetched on a separate thread, then stored on the shared User.
		if (requestCode == 1223) {
			if (resultCode == RESULT_OK) {
				final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				validateAndUpdateUserEmailId(accountName);
				new Thread(new Runnable() {
					@Override public void run() {
						if (AppMainActivity.this == null || AppMainActivity.this.isFinishing())
							return;

						String roboToken = new TokenService(AppMainActivity.this).getAndUseAuthTokenBlocking(accountName);
						User.getInstance().setToken(roboToken);
					}
				}).start();
			} else {
				// Any result other than OK, including a cancel, shows the configure-account toast.
				String errorMessage = getString(R.string.configure_google_account);
				App.getInstance().showToast(errorMessage, Toast.LENGTH_LONG);
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// A rating dialog follows only when request 1 returns OK.
				new RateHolaaApp(this).showRateHolaaDialog();
			}
		} else if (requestCode == 192
				|| requestCode == 5469) {
			// Returning from the overlay or app-settings screen re-runs the permission chain.
			checkPermissions();
		}
	}

	/**
	 * Swaps fragments in the main content view.
	 *
	 * @param menuItem
	 */
	public void selectDrawerItem(MenuItem menuItem) {
		// Ids not listed here start nothing but still set the title and close the drawer.
		int id = menuItem.getItemId();
		switch (id) {
		case R.id.nav_phonebook:
			final Intent intent = IntentFactory.getPhonebookScreenIntent(this);
			startActivity(intent);
			break;
		case R.id.nav_share_app:
			startActivity(IntentFactory.getShareIntent(this));
			trackActionShare();
			break;
		case R.id.nav_setting:
			startActivity(IntentFactory.getSettingsScreenIntent(this, false));
			break;
		case R.id.nav_rate_us:
			new RateHolaaApp(this).showRateHolaaDialogFromMenu();
			break;
		case R.id.nav_quick_tour:
			startActivity(IntentFactory.getGuidedTourScreenIntent(this, false));
			break;
		case R.id.nav_fb_invite_friend:
			openDialogInvite();
			break;
		}
		setTitle(menuItem.getTitle());
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Initialize Navigation view.
	 */
	public void initNavigationDrawerHeaderView() {
		mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
		if (mNavigationView != null) {
			setupDrawerContent(mNavigationView);
		}
		final View navigationDrawerHeaderView = mNavigationView.getHeaderView(0);
		final FrameLayout navigationDrawerAccount = (FrameLayout) navigationDrawerHeaderView
				.findViewById(R.id.navigation_drawer_account_view);
		// A tap on the header's account area closes the drawer and opens the profile screen with
		// launch_type 1.
		navigationDrawerAccount.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				mDrawerLayout.closeDrawers();
				Intent intent = IntentFactory.getProfileScreenIntent(AppMainActivity.this);
				intent.putExtra("launch_type", 1);
				startActivity(intent);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(
				this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Refreshes the header each time the drawer settles open, whether by swipe or by
				// the home button.
				updateNavigationDrawerView();
			}
		};
		// Registers the toggle as the drawer's listener, replacing any listener set before it.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Looks up the header views on each call and fills them from the User singleton, so edits made
	 * elsewhere show the next time the drawer opens.
	 */
	public void updateNavigationDrawerView() {
		if (mNavigationView != null) {
			TextView navigationDrawerAccountInformationDisplayName = (TextView) mNavigationView
					.findViewById(R.id.navigation_drawer_account_information_display_name);
			TextView navigationDrawerAccountInformationNetworkCircle = (TextView) mNavigationView
					.findViewById(R.id.navigation_drawer_account_information_network_circle);
			RoundedImageView profilePic = (RoundedImageView) mNavigationView
					.findViewById(R.id.navigation_drawer_user_account_profile_pic);
			final User user = User.getInstance();
			if (user != null) {
				// Joins whichever name parts are present. For example, first "A" and last "B" give
				// "A B".
				String displayName = "";
				if (!Utilities.isEmpty(user.getFirstName())) {
					displayName = user.getFirstName() + " ";
				}

				if (!Utilities.isEmpty(user.getLastName())) {
					displayName += user.getLastName();
				}
				navigationDrawerAccountInformationDisplayName.setText(displayName);

				// City "X" with a country code that resolves to "Y" gives "X, Y". A code with no
				// match in CountryLoader adds no country name.
				String circle = "";
				if (!Utilities.isEmpty(user.getCity())) {
					circle = user.getCity() + ", ";
				}

				if (!Utilities.isEmpty(user.getCountryCode())) {
					CountryModel countryModel = CountryLoader.getCountryNameAndPrefix(user.getCountryCode());
					if (countryModel != null && countryModel.getCountryName() != null) {
						circle += countryModel.getCountryName();
					}
				}
				navigationDrawerAccountInformationNetworkCircle.setText(circle);

				// Stored avatar bytes are decoded and center-cropped. Without them, the
				// placeholder is centered on a color DetailController picks from the normalized
				// phone number.
				byte[] profilePicture = user.getAvatar();
				if (profilePicture != null) {
					profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
					profilePic.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(profilePicture)));
				} else {
					String number = DetailController.getInstance().getNormalizedNumber(user.getPhoneNumber());
					int colorId = DetailController.getInstance().getAvatarChooserColor(number);
					profilePic.setImageResource(R.drawable.avtar);
					profilePic.setScaleType(ImageView.ScaleType.CENTER);
					profilePic.setBackgroundColor(colorId);
				}
			}
		}
	}

	/**
	 * Starts the call log sync service.
	 */
	private void startCallLogSync() {
		// Starts the sync service through the application context with a "sync" extra of 2.
		Intent intent = new Intent(App.getInstance().getApplicationContext(), CallLogSyncService.class);
		intent.putExtra("sync", 2);
		App.getInstance().getApplicationContext().startService(intent);
	}

	/**
	 * Only the first select after a remove dims the app bar; later calls are no-ops until
	 * OnDeleteViewRemoved.
	 */
	@Override public void onDeleteViewSelected() {
		if (!isDeleteViewSelected) {
			isDeleteViewSelected = true;
			attachDeleteViewIfAbsent();
		}
	}

	@Override public void OnDeleteViewRemoved() {
		if (isDeleteViewSelected) {
			isDeleteViewSelected = false;
			removeDeleteViewIfPresent();
		}
	}

	/**
	 * Restores full app bar opacity and the primary_dark status bar color, on API 21 and above
	 * only, because setStatusBarColor needs Lollipop.
	 */
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void removeDeleteViewIfPresent() {
		if (PlatformUtilities.isVersion21orAbove21()) {
			final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
			appBarLayout.setAlpha(1.0f);
			AppMainActivity.this.getWindow()
					.setStatusBarColor(getResources()
							.getColor(R.color.primary_dark));
		}
	}

	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void attachDeleteViewIfAbsent() {
		if (PlatformUtilities.isVersion21orAbove21()) {
			final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
			// Dims the app bar to 40% and applies the delete-mode status bar color to show delete
			// mode.
			appBarLayout.setAlpha(.4f);
			AppMainActivity.this.getWindow().
					setStatusBarColor(getResources().getColor(R.color.delete_mode_statusbar_color));
		}
	}

	/**
	 * Passes the dialog's confirm to the fragment on the current page. If that page's fragment is
	 * not registered or is of another type, nothing happens.
	 */
	@Override public void onPositiveButtonPressed() {
		Fragment fragment = mPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment != null && fragment instanceof CallLogFragment) {
			((CallLogFragment) fragment).onPositiveButtonPressed();
		}

		if (fragment != null && fragment instanceof SearchByNameNumberFragment) {
			((SearchByNameNumberFragment) fragment).onPositiveButtonPressed();
		}

	}

	@Override public void onNegativeButtonPressed() {
		// Same routing as onPositiveButtonPressed, for the cancel button.
		Fragment fragment = mPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment != null && fragment instanceof CallLogFragment) {
			((CallLogFragment) fragment).onNegativeButtonPressed();
		}

		if (fragment != null && fragment instanceof SearchByNameNumberFragment) {
			((SearchByNameNumberFragment) fragment).onNegativeButtonPressed();
		}
	}

	/**
	 * Handles an intent delivered to the running activity: it re-reads the action type with the
	 * same 0 default, switches the tab, and may open a contact card as onCreate does.
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mHomeScreenActionType = intent.getByteExtra("extra_call_log_action", (byte) 0);
		updateTab();
		String contactCardPhone = intent.getStringExtra("contact_card_phone");
		if (!Utilities.isEmpty(contactCardPhone)) {
			openContactCardScreen(contactCardPhone);
		}
	}

	private void trackActionShare() {
		Utilities.recordEvent("share_events", "actions_share", "labels_share");
	}

	/**
	 * Hands a result back to whichever activity started this one for a result, then closes this
	 * screen.
	 */
	public void setResultData(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	@Override public void onBackPressed() {
		// The search fragment handles back whenever its page is current, even with the drawer
		// open. On other pages back closes an open drawer first, then finishes.
		Fragment fragment = mPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment != null && fragment instanceof SearchByNameNumberFragment) {
			((SearchByNameNumberFragment) fragment).handleBackInDeletMode();
		} else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			finish();
		}
	}

	@Override protected void onResume() {
		super.onResume();

	}

	/**
	 * Open Facebook Invite Dialog
	 */
	private void openDialogInvite() {
		// With no network it shows a toast and returns before any CallbackManager is created.
		if (!Utilities.isNetworkAvailable()) {
			Utilities.showToast(getResources().getString(R.string.no_network_available_text));
			return;
		}
		// A new CallbackManager replaces any earlier one on each invite, so only the latest dialog
		// gets results.
		sCallbackManager = CallbackManager.Factory.create();
		// When the invite dialog cannot be shown, the new CallbackManager is still kept but
		// nothing is displayed.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl("https://fb.me/APP_LINK_ID")
					.setPreviewImageUrl("https://play.google.com/store/apps/details?id=com.norlenia&hl=en")
					.build();
			AppInviteDialog appInviteDialog = new AppInviteDialog(this);
			appInviteDialog.registerCallback(
					sCallbackManager,
					new FacebookCallback<AppInviteDialog.Result>() {
						@Override
						public void onSuccess(AppInviteDialog.Result result) {
							Logger.debug("Facebook Invitation", "Invitation Sent Successfully");
							Utilities.showToast(getResources().getString(R.string.fb_invite_success_msg));
						}

						@Override
						public void onError(FacebookException e) {
							Logger.debug("Facebook Invitation", "Error Occurred");
							Utilities.showToast(getResources().getString(R.string.fb_invite_error_msg));
						}

						@Override
						public void onCancel() {

						}
					});
			appInviteDialog.show(content);
		}
	}

	/**
	 * Positions 0, 1 and 2 map to their own banner placements, and any other position adds
	 * nothing. Ad exceptions are printed and swallowed so a tab switch never fails because of an
	 * ad.
	 */
	private void showGoogleBannerAd(FrameLayout adView, int position) {
		if (adView != null) {
			switch (position) {
			case 0:
				try {
					AdsProvider.getInstance().showNativeBanner("home-calllog-bottom", adView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					AdsProvider.getInstance().showNativeBanner("home-searchby-bottom", adView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					AdsProvider.getInstance().showNativeBanner("home-blockview-bottom", adView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
