/*
 * Runs the profile screen that either registers a new user or, when launched with "launch_type" 1,
 * edits the gender and avatar of an existing profile. Both directions go through the shared User
 * singleton: updateScreenTextFromUser copies it into the fields, and updateUserFromScreenText
 * writes the fields back before a request or a save. In registration mode the Done button
 * validates the input, checks runtime permissions and sends registerUser. On success it stores the
 * phone number, marks the user registered, opens the main screen and uploads the avatar. A 409
 * reply opens a dialog; confirming it sends an email update and then retries registration. Avatar
 * capture, gallery pick, crop, Facebook profile sync and a one-shot city lookup feed the same User
 * instance through onActivityResult and listener callbacks.
 */
package com.norlenia.ui.registration;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.request.RequestListener;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.avatar.AvatarUploadService;
import com.norlenia.services.registration.RegistrationModel;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.FacebookLoginButton;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.ui.common.RoundedDrawable;
import com.norlenia.ui.common.RoundedImageView;
import com.norlenia.utils.Constants;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;
import com.norlenia.utils.permissionHelper.ActivityManagePermission;
import com.norlenia.utils.permissionHelper.PermissionResult;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 * Implements the spinner callback so picking a device account sets the email, and the update-email
 * dialog callbacks that follow a 409 registration reply.
 */
public class RegistrationProfileScreen extends ActivityManagePermission implements AdapterView.OnItemSelectedListener, UpdateEmailDialogFragment.UpdateEmailDialogActionListener {

	protected static final String TAG = "RegistrationProfileScreen";

	private EditText mFirstNameTxt = null;
	private EditText mLastNameTxt = null;
	private EditText mEmailAddressTxt = null;
	private EditText mPhoneNumberTxt = null;
	private TextView mTerms = null;
	private RoundedImageView mUserAvatarImg = null;
	private Button mDoneButton;

	private ProgressDialog mProgressDialog;
	/**
	 * Bitmap shown when the edit screen opened. isAvatarToBeUpdated compares it by reference with
	 * the current drawable's bitmap, and a failed upload puts it back on the avatar view.
	 */
	private Bitmap mOldUserAvatar = null;

	/**
	 * True unless launchType is 1. It chooses between registering and updating the profile in
	 * callRegistrationProcess, and decides which fields a Facebook sync may overwrite.
	 */
	private boolean launchFullMode = true;
	/**
	 * Set only by updateGenderView. It is true when the edit screen shows a gender that is already
	 * stored and locked, so isGenderToBeUpdated then returns false.
	 */
	private boolean isUserGenderSet;

	/**
	 * Stays null when Facebook is already synced, which is why onActivityResult and
	 * onSaveInstanceState check it before forwarding.
	 */
	private BaseCommunity mFacebookProvider = null;
	private FacebookLoginButton facebookLoginButton = null;
	private LinearLayout fbLayout;

	private Toolbar mToolbar;
	private Spinner mEmailAddressSpinner;
	private LinearLayout mEmailAddressSpinnerLayout;
	private LocationListener locationListener;
	private LocationManager locationManager;
	private String city;

	private RoundedImageView maleImageView;
	private RoundedImageView femaleImageView;
	/**
	 * Absolute path of the last temp file made by getTempFile.
	 */
	private String picturePath;
	/**
	 * Output location handed to the camera intent. It is null when no temp file could be made, and
	 * onActivityResult then falls back to the thumbnail in the result extras.
	 */
	private Uri pictureUri;
	/**
	 * Read from the "launch_type" intent extra, defaulting to 0. The value 1 means editing an
	 * existing profile; only 0 makes gender mandatory in onDoneClicked.
	 */
	private int launchType;

	/**
	 * To ensure the camera Image Uri
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		// Looks up a MediaStore row whose DATA column equals the file's path. If one exists, its
		// _ID is appended to the external images base, so id 42 gives ".../images/media/42". If
		// none exists, a new row is inserted for a file that exists. For a missing file with no
		// row the result is null. The cursor is closed on both branches.
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Sends the user to this app's system details page with request code 192. On a RESULT_OK
	 * return, onActivityResult runs checkPermissions again.
	 */
	private void blockedPermissionDialog() {
		new AlertDialog.Builder(RegistrationProfileScreen.this).setTitle(getString(R.string.blocked_permission_title)).setMessage(getString(R.string.blocked_permission_message)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(intent, 192);
			}
		}).create().show();
	}

	/**
	 * Done-button permission gate for API 23 and up. Grant continues to callRegistrationProcess, a
	 * plain denial shows a toast, and a permanent denial offers the settings dialog.
	 */
	private void checkPermissions() {
		askCompactPermissions(Constants.PERMISSIONS_LOGS, new PermissionResult() {
			@Override
			public void permissionGranted() {
				callRegistrationProcess();
			}

			@Override
			public void permissionDenied() {
				Utilities.showToast(getString(R.string.permission_denied));
			}

			@Override
			public void permissionForeverDenied() {
				blockedPermissionDialog();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call; launchType is read early because
		// setToolbar and updateGenderView depend on it.
		Intent launchIntent = getIntent();
		setContentView(R.layout.registration_setup_profile);
		launchType = launchIntent.getIntExtra("launch_type", 0);

		mPhoneNumberTxt = findViewById(R.id.phone_number);

		mEmailAddressTxt = findViewById(R.id.email_address);
		mEmailAddressSpinner = findViewById(R.id.email_address_spinner);
		mEmailAddressSpinnerLayout = findViewById(R.id.email_address_spinner_layout);
		mLastNameTxt = findViewById(R.id.last_name);
		mFirstNameTxt = findViewById(R.id.first_name);
		mUserAvatarImg = findViewById(R.id.user_avatar);
		mTerms = findViewById(R.id.accept_term_condition);
		mDoneButton = findViewById(R.id.profile_done_button);

		// Once Facebook has been synced, the Facebook section is hidden and no provider is
		// created. Otherwise the login button gets its read permissions and the provider reports
		// tokens to accessTokenListener.
		boolean isFbSynced = HellowPreferences.getBoolean("user_sync_facebook");

		this.fbLayout = findViewById(R.id.fb_layout);
		if (isFbSynced) {
			this.fbLayout.setVisibility(View.GONE);
		} else {
			this.facebookLoginButton = findViewById(R.id.authButton);
			facebookLoginButton.setReadPermissions(Constants.FACEBOOK_READ_PERMISSIONS);
			this.mFacebookProvider = FacebookProvider.getInstance(this, this.accessTokenListener);
		}

		// The gender views are looked up before setUpUIComponent because it colours them, and
		// updateGenderView needs them to show or bind the picker.
		this.maleImageView = findViewById(R.id.gender_male);
		this.femaleImageView = findViewById(R.id.gender_female);
		setUpUIComponent();
		updateScreenTextFromUser();
		updateGenderView();

		if (launchType == 1) {
			// The Runnable is posted so that it runs after onCreate returns, once the avatar set
			// by updateScreenTextFromUser is in place. Its bitmap is kept as the reference for
			// change detection. The cast assumes the view holds a RoundedDrawable.
			Handler handler = new Handler();
			handler.post(new Runnable() {

				public void run() {
					if (mUserAvatarImg != null && mUserAvatarImg.getDrawable() != null) {
						mOldUserAvatar = ((RoundedDrawable) mUserAvatarImg.getDrawable()).getBitmap();
					} else {
						mOldUserAvatar = null;
					}
				}
			});

			// Edit mode locks the first name, last name and email, and shows the plain email field
			// instead of the account spinner. Only the gender and the avatar stay editable.
			launchFullMode = false;
			mFirstNameTxt.setEnabled(false);
			mFirstNameTxt.setFocusable(false);
			mFirstNameTxt.setTextColor(getResources().getColor(R.color.regitration_phonenumber_color));

			mLastNameTxt.setEnabled(false);
			mLastNameTxt.setFocusable(false);
			mLastNameTxt.setTextColor(getResources().getColor(R.color.regitration_phonenumber_color));

			mEmailAddressSpinnerLayout.setVisibility(View.GONE);
			mEmailAddressTxt.setVisibility(View.VISIBLE);

			mEmailAddressTxt.setEnabled(false);
			mEmailAddressTxt.setFocusable(false);
			mEmailAddressTxt.setTextColor(getResources().getColor(R.color.regitration_phonenumber_color));
		} else {
			// Registration mode records app state 2; onRegistrationComplete later moves it to 3.
			// It also offers the device's accounts for the email.
			HellowPreferences.putInt("app_state", 2);
			getNFillEmailList();
		}
		// Both modes start a one-shot location request that fills User's city.
		initLocationListener();

		if (launchType != 1) {
			Utilities.recordEvent("profile_screen_event", "action_profile_screen_create", "true");
		}
	}

	/**
	 * The toolbar title is the same in both modes. Only edit mode shows the up button, whose press
	 * finishes the activity in onOptionsItemSelected.
	 */
	private void setToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar_profileScreen);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			if (launchType == 1) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(getResources().getString(R.string.set_up_profile_title));
			} else {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(false);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(getResources().getString(R.string.set_up_profile_title));
			}
		}
	}


	/**
	 * Registers for network-provider fixes with zero minimum time and distance, and only if that
	 * provider exists. A SecurityException caused by missing location permission is logged and
	 * leaves the listener unregistered.
	 */
	private void initLocationListener() {
		try {
			locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
			locationListener = new LocationListener() {

				@Override
				public void onStatusChanged( String provider, int status, Bundle extras ) { }

				@Override
				public void onProviderEnabled( String provider ) { }

				@Override
				public void onProviderDisabled( String provider ) { }

				@Override
				public void onLocationChanged( Location loc ) {
					RegistrationProfileScreen.this.makeUseOfNewLocation( loc );
				}
			};
			if ( this.locationManager.getAllProviders().contains( LocationManager.NETWORK_PROVIDER ) ) {
				this.locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0.0F, this.locationListener );
			}
		} catch ( SecurityException e ) {
			Logger.error( e.getMessage(), e );
		}

	}
	@SuppressLint("NewApi")
	protected void makeUseOfNewLocation( Location loc ) {

		// Ignores null fixes and calls after the manager is gone. Removing the updates first makes
		// this a single-shot lookup: only the first usable fix is geocoded.
		if ( loc == null || this.locationManager == null ) {
			return;
		}
		this.locationManager.removeUpdates( this.locationListener );
		if ( Build.VERSION.SDK_INT > 8 && Geocoder.isPresent() ) {
			Geocoder geo = new Geocoder( this );
			try {
				// Asks for at most one address. The locality is preferred, and the sub-admin area
				// is used when the locality is empty. An IOException from the geocoder only logs,
				// so city stays as it was.
				List<Address> addresses = geo.getFromLocation( loc.getLatitude(), loc.getLongitude(), 1 );
				if ( addresses != null && addresses.size() > 0 ) {
					Address ad = addresses.get( 0 );
					this.city = ad.getLocality();
					if ( Utilities.isEmpty( this.city ) ) {
						this.city = ad.getSubAdminArea();
					}
					User.getInstance().setCity( this.city );
				}
			} catch ( IOException e ) {
				Logger.error( e.getMessage() );
			}
		}
	}
	private void validateAndUpdateUserEmailId(String emailAddress) {
		User user = User.getInstance();
		String oldEmailAddress = user.getEmailId();

		if(!Utilities.isEmpty(emailAddress) && !emailAddress.equalsIgnoreCase(oldEmailAddress)) {
			user.clearTokenIfExpired();

			user.setEmailId(emailAddress);
			if(!Utilities.isEmpty(emailAddress)) {
				mEmailAddressTxt.setText(emailAddress);
			}
		}
	}

	/**
	 * Sets up ui components.
	 */
	private void setUpUIComponent() {
		// The email field is not watched. The gender views get their click listener in
		// updateGenderView, and only when the picker is shown.
		setToolbar();

		mDoneButton.setOnClickListener(mOnClickListener);
		mUserAvatarImg.setOnClickListener(mOnClickListener);

		mFirstNameTxt.addTextChangedListener(mTextWatcher);
		mLastNameTxt.addTextChangedListener(mTextWatcher);
		mPhoneNumberTxt.addTextChangedListener(mTextWatcher);
		mTerms.setOnClickListener(mOnClickListener);

		this.maleImageView.setBackgroundColor(getResources().getColor(R.color.user_gender_bg_color));
		this.femaleImageView.setBackgroundColor(getResources().getColor(R.color.user_gender_bg_color));
	}

	/**
	 * Chooses between a read-only gender display and the picker. In the picker branch, selection
	 * is only ever set to true and never cleared, so a choice the user made survives a re-run
	 * while the stored gender is still unset.
	 */
	private void updateGenderView() {
		User u = User.getInstance();
		byte gender = u.getUserGender();
		// Read-only only in edit mode with a stored gender. Any non-female value shows the male
		// image.
		if (launchType == 1 && gender != User.GENDER_NOT_SET) {
			this.isUserGenderSet = true;
			findViewById(R.id.layout_select_gender).setVisibility(View.GONE);
			RoundedImageView selectedGender = findViewById(R.id.gender_selected);
			selectedGender.setVisibility(View.VISIBLE);
			EditText gEnderTxt = findViewById(R.id.gender);
			gEnderTxt.setEnabled(false);
			gEnderTxt.setFocusable(false);
			gEnderTxt.setTextColor(getResources().getColor(R.color.regitration_phonenumber_color));

			if (gender == User.GENDER_FEMALE) {
				selectedGender.setImageResource(R.drawable.female_small);
				selectedGender.setBackgroundColor(getResources().getColor(R.color.user_gender_female_bg_color));
			} else {
				selectedGender.setImageResource(R.drawable.male_small);
				selectedGender.setBackgroundColor(getResources().getColor(R.color.user_gender_male_bg_color));
			}
		} else {
			RoundedImageView selectedGender = (RoundedImageView) findViewById(R.id.gender_selected);
			selectedGender.setVisibility(View.GONE);
			this.isUserGenderSet = false;
			// Each picker tile's colour comes from Utilities.getBGColorForGenderView, using the
			// stored gender and whether this tile matches it.
			this.maleImageView.setBackgroundColor(Utilities.getBGColorForGenderView(gender, gender == User.GENDER_MALE));
			this.femaleImageView.setBackgroundColor(Utilities.getBGColorForGenderView(gender, gender == User.GENDER_FEMALE));

			if (gender == User.GENDER_MALE) {
				this.maleImageView.setSelected(true);
			}
			if (gender == User.GENDER_FEMALE) {
				this.femaleImageView.setSelected(true);
			}
			this.maleImageView.setOnClickListener(mOnClickListener);
			this.femaleImageView.setOnClickListener(mOnClickListener);
		}
	}

	/**
	 * Empty User values leave the current field text alone, so typed input survives a refresh
	 * after a Facebook sync. The phone field is always overwritten with the normalized number.
	 */
	private void updateScreenTextFromUser() {
		User user = User.getInstance();
		String value = user.getFirstName();
		if (!Utilities.isEmpty(value)) {
			mFirstNameTxt.setText(value);
			mFirstNameTxt.setSelection(value.length());
		}

		mFirstNameTxt.setNextFocusRightId(R.id.last_name);
		value = user.getLastName();
		if (!Utilities.isEmpty(value)) {
			mLastNameTxt.setText(value);
			mLastNameTxt.setSelection(value.length());
		}

		value = user.getEmailId();
		if (!Utilities.isEmpty(value)) {
			mEmailAddressTxt.setText(value);
		}

		value = Utilities.getNormalizedNumber(User.getInstance().getPhoneNumber(), User.getInstance().getCountryCode());
		mPhoneNumberTxt.setText(value);

		// A stored avatar is decoded and tagged true, which marks it as a real picture that
		// updateUserFromScreenText may save back. Without one, the camera placeholder is shown and
		// stays untagged.
		byte[] avatar = user.getAvatar();
		if (avatar != null) {
			InputStream imgStrm = new ByteArrayInputStream(avatar);
			Bitmap avatarBM = BitmapFactory.decodeStream(imgStrm);
			mUserAvatarImg.setImageBitmap(avatarBM);
			mUserAvatarImg.setTag(true);
		} else {
			mUserAvatarImg.setImageResource(R.drawable.camera);
		}
		mFirstNameTxt.requestFocus();
	}

	/**
	 * Copies the fields back into User. Gender is written only when a tile is selected, so an
	 * unset choice keeps the stored value.
	 */
	private void updateUserFromScreenText() {
		User user = User.getInstance();
		user.setFirstName(mFirstNameTxt.getText().toString());
		user.setLastName(mLastNameTxt.getText().toString());
		user.setEmailId(mEmailAddressTxt.getText().toString());

		Object tag = mUserAvatarImg.getTag();
		if (this.maleImageView.isSelected()) {
			user.setGender(User.GENDER_MALE);
		} else if (this.femaleImageView.isSelected()) {
			user.setGender(User.GENDER_FEMALE);
		}

		// Only an avatar tagged true is saved, as a JPEG at quality 100, so the placeholder never
		// becomes the user's avatar.
		if (tag != null && ((Boolean) tag).booleanValue() && mUserAvatarImg != null && mUserAvatarImg.getDrawable() != null) {
			RoundedDrawable userDrawable = (RoundedDrawable) mUserAvatarImg.getDrawable();
			Bitmap avatarBM = userDrawable.getBitmap();
			if (avatarBM != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				avatarBM.compress(CompressFormat.JPEG, 100, baos);
				byte[] avatar = baos.toByteArray();
				user.setAvatar(avatar);
			}
		}
	}

	/**
	 * Dispatches clicks by view id for the avatar, Done, the terms link and the two gender tiles;
	 * any other id does nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.user_avatar) {
				launchUserAvatar();
				return;
			} else if (id == R.id.profile_done_button) {
				onDoneClicked();
				return;
			} else if (id == R.id.accept_term_condition) {
				// The terms URL comes from WEBSITE_URL_TERMS in app.properties, with an empty
				// string when the file can't be read. A missing browser results in a toast instead
				// of a crash.
				Properties properties = Utilities.getProperties(App.getInstance().getApplicationContext(), "app.properties");
				String url = "";
				if (properties != null) {
					url = properties.getProperty("WEBSITE_URL_TERMS");
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				try {
					startActivity(browserIntent);
				} catch (android.content.ActivityNotFoundException ex) {
					Logger.error(ex.getMessage(), ex);
					Toast.makeText(RegistrationProfileScreen.this, R.string.app_not_found, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.gender_male) {
				// A tap on male changes the selection only if female is selected or no gender is
				// stored. With male already selected and a stored gender, the tap is a no-op. The
				// female branch below mirrors this.
				if (femaleImageView.isSelected() || User.getInstance().getUserGender() == User.GENDER_NOT_SET) {
					maleImageView.setSelected(true);
					femaleImageView.setSelected(false);
					maleImageView.setBackgroundColor(Utilities.getBGColorForGenderView(User.GENDER_MALE, true));
					femaleImageView.setBackgroundColor(Utilities.getBGColorForGenderView(User.GENDER_NOT_SET, false));
				}
				return;
			} else if (id == R.id.gender_female) {
				if (maleImageView.isSelected() || User.getInstance().getUserGender() == User.GENDER_NOT_SET) {
					maleImageView.setSelected(false);
					femaleImageView.setSelected(true);
					maleImageView.setBackgroundColor(Utilities.getBGColorForGenderView(User.GENDER_NOT_SET, false));
					femaleImageView.setBackgroundColor(Utilities.getBGColorForGenderView(User.GENDER_FEMALE, true));
				}
				return;
			}
			return;
		}
	};

	/**
	 * Camera and storage permissions must be granted before the camera/gallery chooser opens.
	 */
	private void launchUserAvatar() {
		askCompactPermissions(Constants.PERMISSION_CAMERA_N_STORAGE, new PermissionResult() {

			public void permissionGranted() {
				launchSelectAvatarOptionDialog();
			}

			public void permissionDenied() {
				Utilities.showToast(getString(R.string.permission_denied));
			}

			@Override
			public void permissionForeverDenied() {
				blockedPermissionDialog();
			}
		});
	}

	private void launchSelectAvatarOptionDialog() {
		try {
			final CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance();
			customDialogFragment.setTitleId(R.string.select_picture_options);
			customDialogFragment.setItemsId(R.array.select_avatar);
			customDialogFragment.setListener(new DialogInterface.OnClickListener() {

				// Item positions follow R.array.select_avatar: 0 opens the camera and 1 opens the
				// gallery.
				public void onClick(DialogInterface dialog, int id) {
					//First Camera then gallery
					if (id == 0) {
						capturePictureFromCamera();
					} else if (id == 1) {
						selectAvatarFromGalary();
					}
				}
			});
			customDialogFragment.show(getFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void capturePictureFromCamera() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing pictureUri first keeps a Uri from an earlier capture from being reused
				// when no new temp file can be made.
				pictureUri=null;
				File capturedFile = getTempFile();
				if (capturedFile != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						pictureUri = FileProvider.getUriForFile(RegistrationProfileScreen.this, "com.norlenia.fileprovider", capturedFile);
					} else {
						pictureUri = Uri.fromFile(capturedFile);
					}
				}
				Intent cameraIntent = IntentFactory.getOpenCameraIntent(pictureUri);

				try {
					startActivityForResult(cameraIntent, 0);
				} catch (final ActivityNotFoundException e) {
					Utilities.showToast(getString(R.string.feature_not_available));
				} catch (final Exception e) {
					Utilities.showToast(getString(R.string.content_unknown));
				}
			}
		});
	}

	public void selectAvatarFromGalary() {
		Intent galeryIntent = IntentFactory.getOpenGalleryIntent();
		try {
			// The gallery result returns with request code 1. A missing gallery app and any other
			// launch failure each get their own toast.
			startActivityForResult(galeryIntent, 1);
		} catch (final ActivityNotFoundException e) {
			Utilities.showToast(getString(R.string.feature_not_available));
		} catch (final Exception e) {
			Utilities.showToast(getString(R.string.content_unknown));
		}
	}

	public void cropCapturedImage(Uri picUri) {
		// Passes the captured or picked image to IntentFactory.getImageCropIntent, with this
		// activity as the context.
		IntentFactory.getImageCropIntent(this, picUri);
	}

	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		CursorLoader loader = new CursorLoader(getApplicationContext(), contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String result = cursor.getString(column_index);
		cursor.close();
		Logger.error(result);
		return result;
	}

	private File getTempFile() {
		File tempFile = null;
		// Returns null when external storage isn't mounted or file creation fails. Otherwise it
		// creates a uniquely named "Avatar….jpg" in the app's own pictures directory and records
		// its path.
		if (isSDCARDMounted()) {
			File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			try {
				tempFile = File.createTempFile("Avatar", ".jpg", mediaStorageDir);
				picturePath = tempFile.getAbsolutePath();
			} catch (IOException e) {
				Logger.error(e.getMessage());
			}
		}
		return tempFile;
	}

	private File getAnotherFile() {
		File tempFile = null;
		if (isSDCARDMounted()) {
			File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			try {
				tempFile = File.createTempFile("CroppedAvatar", ".jpg", mediaStorageDir);
				picturePath = tempFile.getAbsolutePath();
			} catch (IOException e) {
				Logger.error(e.getMessage());
			}
		}
		return tempFile;
	}

	/**
	 * Checking if SD-Card is available for read and write
	 */
	private boolean isSDCARDMounted() {
		// Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	public Uri getImageUri(Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(CompressFormat.JPEG, 100, bytes);
		// Inserts the bitmap into the MediaStore and returns its content Uri, or null when the
		// insert gave back an empty path.
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), inImage, "Title", null);
		if (Utilities.isEmpty(path)) {
			return null;
		}
		return Uri.parse(path);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1223 returns the chosen account name as the email. Any non-OK result asks the user
		// to configure a Google account.
		if (requestCode == 1223) {
			if (resultCode == Activity.RESULT_OK) {
				String emailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				validateAndUpdateUserEmailId(emailAddress);
			} else {
				String message = getString(R.string.configure_google_account);
				App.getInstance().showToast(message, Toast.LENGTH_LONG);
			}
		} else {
			// Every other result goes to the Facebook provider first, which covers the login
			// button's flow, unless the activity is finishing.
			if (mFacebookProvider != null && !isFinishing()) {
				mFacebookProvider.onActivityResult(requestCode, resultCode, data);
			}

			if (resultCode == RESULT_OK) {
				// For a camera result, the full-size file at pictureUri is preferred. Without it,
				// the thumbnail bitmap in the "data" extra is put into the MediaStore so that it
				// has a Uri to crop.
				if (requestCode == 0) {
					if (pictureUri != null) {
						cropCapturedImage(pictureUri);
					}else if(data != null){

						Bundle extras = data.getExtras();

						if(extras != null) {
							Bitmap thePic = extras.getParcelable("data");
							if(thePic != null){
								Uri uri = getImageUri(thePic);
								if(uri != null)
								cropCapturedImage(uri);
							}
						}
					}
				} else if (requestCode == 1) {
					// For a gallery result, the returned Uri is used directly, with the same
					// thumbnail fallback as the camera case.
					if(data != null){
						Uri selectedImage = data.getData();
						if(selectedImage != null){
							cropCapturedImage(selectedImage);
						}else {
							Bundle extras = data.getExtras();

							if(extras != null) {
								Bitmap thePic = extras.getParcelable("data");
								if(thePic != null){
									Uri uri = getImageUri(thePic);
									if(uri != null)
									cropCapturedImage(uri);
								}
							}
						}
					}
				} else if (requestCode == 2) {
					// Code 2 carries a cropped bitmap in the extras. Showing it with the tag set
					// to true marks it for saving and upload.
					if(data != null) {
						Bundle extras = data.getExtras();

						// get the cropped bitmap
						if(extras != null) {
							Bitmap thePic = extras.getParcelable("data");
							if (thePic != null) {
								mUserAvatarImg.setImageBitmap(thePic);
								mUserAvatarImg.setTag(true);
							}
						}
					}
				}else if (requestCode == 192) {
					checkPermissions();
				}else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
					// Result of the CropImage activity. On success the cropped file's Uri is shown
					// and the tag is set to true, the same as for code 2.
					CropImage.ActivityResult result = CropImage.getActivityResult(data);
					if(resultCode == RESULT_OK){
						Uri uri = result.getUri();
						mUserAvatarImg.setImageURI(uri);
						mUserAvatarImg.setTag(true);
					}else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
						result.getError();
					}
				}
			}
		}
	}

	private void galleryAddPic(Uri contentUri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}


	public void callEmailAddressUpdateAPI()
	{
		// Runs after the user confirms the update-email dialog. The progress dialog shown here
		// stays up through the email update and is dismissed by whichever listener ends the chain.
		if (!isFinishing()) {
			showProgressDialog(R.string.progress_bar_registering);
			updateScreenTextFromUser();
			RequestController.getInstance().updateUserEmailID(this.updateUserEmailListener);
		}
	}

	/**
	 * A successful email update retries registration at once. Failures show either the
	 * Google-account message, when the cause is AuthFailureError, or a generic email-update
	 * failure.
	 */
	private RequestListener<Object> updateUserEmailListener = new RequestListener<Object>()
	{
		@Override
		public void onResponseError(Object result) {
			dismissProgressDialog();
			if(result != null && result instanceof ExecutionException) {
				ExecutionException ex = (ExecutionException) result;
				if (ex.getCause() != null) {
					if (ex.getCause() instanceof AuthFailureError) {
						Utilities.showToast(getString(R.string.configure_google_account));
						return;
					}
					Utilities.showToast(getString(R.string.reg_email_updation_fail));
					return;
				}
			}
			Utilities.showToast(getString(R.string.reg_email_updation_fail));
		}

		@Override
		public void onRequestComplete(Object result) {
			callRegistrationAPI();
		}
	};

	public void callRegistrationAPI()
	{
		// Unlike callRegistrationProcess, this skips the network check and doesn't copy the screen
		// into User, since that was done for the first attempt.
		RequestController.getInstance().registerUser(this.registrationListener);
	}

	public void callRegistrationProcess()
	{
		// Edit mode never registers; it goes to updateUserProfile. Registration mode needs a
		// network, then shows progress, copies the fields into User and sends registerUser.
		if(!launchFullMode) {
			updateUserProfile();
		}
		else if(Utilities.isNetworkAvailable()) {
			Utilities.recordEvent("signup_event", "action_done_btn_click", "true");

			showProgressDialog(R.string.progress_bar_registering);

			updateUserFromScreenText();

			RequestController.getInstance().registerUser(this.registrationListener);
		} else {
			Utilities.showToast(getString(R.string.no_network_available_text));
		}
	}

	private void onDoneClicked() {
		// The checks run in order, and the first failure shows its toast and stops. Gender is
		// required only when launchType is 0.
		if (!Validation.isValidName(mFirstNameTxt.getText())) {
			Utilities.showToastAtCenter(getString(R.string.invalid_first_name));
			return;
		}
		if (!Validation.isValidName(mLastNameTxt.getText())) {
			Utilities.showToastAtCenter(getString(R.string.invalid_last_name));
			return;
		}
		if (!Validation.isEmailAddress(mEmailAddressTxt.getText())) {
			Utilities.showToastAtCenter(getString(R.string.invalid_emailAddress));
			return;
		}
		if(launchType == 0) {
			if (!(this.maleImageView.isSelected() || this.femaleImageView.isSelected())) {
				Utilities.showToast(getString(R.string.alert_select_gender_registeration));
				return;
			}
		}

		// Runtime permissions exist only from API 23 on; older versions proceed directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		} else {
			callRegistrationProcess();
		}
	}

	private BaseCommunity.AccessTokenListener accessTokenListener = new BaseCommunity.AccessTokenListener() {

		// A non-empty token shows sync progress and fetches the Facebook profile. An empty token
		// shows a failure toast unless the activity is finishing.
		@Override
		public void onLoadComplete(String accessToken) {
			if (!Utilities.isEmpty(accessToken)) {
				showProgressDialog(R.string.progress_bar_syncing);
				onFacebookSessionOpened(accessToken);
			} else {
				if (RegistrationProfileScreen.this != null && !isFinishing()) {
					Utilities.showToast(getString(R.string.social_link_failed));
				}
			}
		}

		@Override
		public void onLoadError() {
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Re-runs validateInputData after every edit of the first name, last name and phone
		// number.
		public void afterTextChanged(Editable s) {
			validateInputData();
		}
	};

	private void onFacebookSessionOpened(String accessToken) {
		this.mFacebookProvider.getUserSocialProfile(new BaseCommunity.UserProfileListener() {

			@Override
			public void onLoadComplete(UserSocialProfile profile) {

				// In full mode the names and gender are overwritten and both views are refreshed.
				// In edit mode only a missing gender is taken from Facebook.
				if (profile != null) {
					User user = User.getInstance();
					if (launchFullMode) {
						user.setFirstName(profile.getFirstName());
						user.setLastName(profile.getLastName());
						user.setGender(profile.getGender());
						updateScreenTextFromUser();
						updateGenderView();
					} else if (!isUserGenderSet) {
						user.setGender(profile.getGender());
						updateGenderView();
					}

					fbLayout.setVisibility(View.GONE);

					// With an avatar URL, RetrieveProfilePicTask finishes the sync and closes the
					// dialog. Without one, the sync is marked done here. A null profile only
					// closes the dialog, leaving the Facebook section visible for another try.
					if (profile.getAvatarUrl() != null) {
						new RetrieveProfilePicTask().execute(profile.getAvatarUrl());
					} else {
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

	private boolean validateInputData() {
		// Requires text in the first name, last name and phone number, plus a valid email.
		return Validation.hasText(mFirstNameTxt.getText()) && Validation.hasText(mLastNameTxt.getText()) && Validation.isEmailAddress(mEmailAddressTxt.getText()) && Validation.hasText(mPhoneNumberTxt.getText());
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up button shown in edit mode closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onDestroy() {
		super.onDestroy();
		mFirstNameTxt.removeTextChangedListener(mTextWatcher);
		mPhoneNumberTxt.removeTextChangedListener(mTextWatcher);
		// Stops location updates so the listener doesn't outlive the activity. The progress dialog
		// is also dismissed, so no window remains attached to a destroyed activity.
		if ( this.locationManager != null ) {
			this.locationManager.removeUpdates( this.locationListener );
		}
		dismissProgressDialog();
	}

	protected void onPause() {
		super.onPause();
		// In registration mode, each pause saves the entered data through UserDataController. Edit
		// mode skips this, so changes are saved only when an update goes through.
		if (launchType != 1) {
			updateUserFromScreenText();
			User user = User.getInstance();
			UserDataController.getInstance().saveUser(user);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Facebook provider keep its state across recreation.
		if (this.mFacebookProvider != null) {
			this.mFacebookProvider.onSaveInstanceState(outState);
		}
	}

	/**
	 * Dismisses a progress dialog.
	 */
	private void dismissProgressDialog() {
		// Clears the field only after dismissing a dialog that is showing.
		if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
			this.mProgressDialog.dismiss();
			this.mProgressDialog = null;
		}
	}

	/**
	 * Shows a progress dialog.
	 */
	private void showProgressDialog(int textId) {
		// Dismissing first keeps at most one dialog tracked. The new dialog can't be cancelled by
		// the user, so only a listener can close it, and none is created while finishing.
		dismissProgressDialog();
		if(!isFinishing()) {
			this.mProgressDialog = new ProgressDialog(this);
			this.mProgressDialog.setIndeterminate(true);
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog.setMessage(getString(textId));
			this.mProgressDialog.show();
		}
	}

	private RequestListener<Object> registrationListener = new RequestListener<Object>() {

		@Override
		public void onResponseError(Object result) {
			dismissProgressDialog();

			// Every error path ends with the user marked unregistered and saved. The branches only
			// choose which message or dialog appears.
			Exception e = (Exception) result;
			if (result != null && result instanceof ExecutionException) {
				ExecutionException ex = (ExecutionException) result;
				if (ex.getCause() != null) {
					if (ex.getCause() instanceof AuthFailureError) {
						Logger.debug(TAG, result.toString());
						Utilities.showToast(getString(R.string.configure_google_account));
						recordRegistrationFailure("Configure Google Account Error");
					} else if (ex.getCause() instanceof VolleyError && ((VolleyError) ex.getCause()).networkResponse != null && ((VolleyError) ex.getCause()).networkResponse.statusCode == 409) {
                        Logger.debug(TAG, result.toString());
						showUpdateEmailDialog();
						recordRegistrationFailure("User Already Registered Error");
					} else if (ex.getCause().getClass() != ServerError.class) {
						Utilities.showToast(getString(R.string.registration_failed));
						recordRegistrationFailure("Failed, Try Again Error");
					}
				} else {
					Utilities.showToast(getString(R.string.registration_failed));
					recordRegistrationFailure("Failed, Try Again Error");
				}
			} else {
				Utilities.showToast(getString(R.string.registration_failed));
				recordRegistrationFailure("Failed, Try Again Error");
			}

			if(e != null) {
				String message = e.getLocalizedMessage();
				if(message != null && message.equals("com.android.volley.ServerError")) {
					Utilities.showToast(getString(R.string.registration_failed));
					recordRegistrationFailure("Server Error");
				}
			}
			User user = User.getInstance();
			user.setRegistered(false);
			UserDataController.getInstance().saveUser(user);
		}

		@Override
		public void onRequestComplete(Object result) {
			dismissProgressDialog();
			recordRegistration();
			if (result instanceof RegistrationModel) {
				onRegistrationComplete((RegistrationModel) result);

				if (Utilities.isFbPostEnabled() && Utilities.isFBSessionConnected()) {
					SocialPostMechanism spm = new SocialPostMechanism(RegistrationProfileScreen.this);
					spm.sendFBPost((byte) 2);
				}
				finish();
			}
		}

		private void recordRegistration() {
			User user = User.getInstance();
			user.getUserGender();
		}

		private void recordRegistrationFailure(String reason) {
		}
	};

	private void onRegistrationComplete(RegistrationModel regResult) {
		// Records app state 3, stores the server-normalized phone number and the registered flag,
		// then opens the main screen flagged IS_FROM_REGISTRATION.
		HellowPreferences.putInt("app_state", 3);
		AppPreferences.createSharedPreferenceForPNVVerified();

		String primaryNumber = regResult.getNormalizedPhoneNumber();
		User user = User.getInstance();
		user.setPhoneNumber(primaryNumber);
		user.setRegistered(true);
		UserDataController userDataController = UserDataController.getInstance();
		userDataController.saveUser(user);
		Intent screenIntent = IntentFactory.getAppMainScreenIntent(RegistrationProfileScreen.this);
		screenIntent.putExtra("IS_FROM_REGISTRATION", true);
		startActivity(screenIntent);
		// The avatar upload starts after the main screen has been launched. Its failure toast
		// appears only when launchType is 1, so it stays silent in the registration flow.
		AvatarUploadService avatarService = new AvatarUploadService(new AvatarUploadService.Listener() {
			@Override
			public void avatarUploadSuccess(Object object) {
			}

			@Override
			public void avatarUploadFailed(AppServiceError error) {
				if(launchType == 1) {
					Utilities.showToast(getString(R.string.avatar_upload_failed));
				}
			}
		});
		avatarService.proceedToUploadAvatar();
		App.getInstance().onUserRegistered();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The spinner holds the account list, so the item is the address string. The spinner also
		// fires this for its first shown item, which gives the user an email without a tap.
		String emailAddress = (String) parent.getAdapter().getItem(pos);
		validateAndUpdateUserEmailId(emailAddress);

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	private void getNFillEmailList() {
		// With more than one account the user picks from the spinner. With exactly one, it becomes
		// the locked email. With none, or a null list, the field stays editable.
		ArrayList<String> emailList = Utilities.getEmailIDs();
		if (emailList != null && emailList.size() > 0) {
			if (emailList.size() > 1) {
				mEmailAddressSpinnerLayout.setVisibility(View.VISIBLE);
				mEmailAddressTxt.setVisibility(View.GONE);
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RegistrationProfileScreen.this, android.R.layout.simple_spinner_dropdown_item, emailList);
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mEmailAddressSpinner.setAdapter(arrayAdapter);
				mEmailAddressSpinner.setOnItemSelectedListener(this);
			} else {
				mEmailAddressSpinnerLayout.setVisibility(View.GONE);
				mEmailAddressTxt.setVisibility(View.VISIBLE);

				mEmailAddressTxt.setEnabled(false);
				mEmailAddressTxt.setFocusable(false);
				mEmailAddressTxt.setTextColor(getResources().getColor(R.color.regitration_phonenumber_color));
				String emailAddress = emailList.get(0);
				validateAndUpdateUserEmailId(emailAddress);
			}
		} else {
			mEmailAddressSpinnerLayout.setVisibility(View.GONE);
			mEmailAddressTxt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads the Facebook avatar off the main thread and decodes only the first URL. An
	 * IOException yields null.
	 */
	class RetrieveProfilePicTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				URL url = new URL(urls[0]);
				InputStream stream = url.openConnection().getInputStream();
				try {
					return BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread. A decoded image is stored as a JPEG and shown. The sync
			// flag is set and the dialog closed even when the download failed.
			if (result != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				result.compress(CompressFormat.JPEG, 100, baos);
				byte[] avatar = baos.toByteArray();
				User.getInstance().setAvatar(avatar);
				updateScreenTextFromUser();
			}
			HellowPreferences.putBoolean("user_sync_facebook", true);
			dismissProgressDialog();
		}
	}

	private void showUpdateEmailDialog() {
		try {
			// Showing a fragment after the state has been saved throws IllegalStateException,
			// which is logged rather than crashing the screen.
			if (!isFinishing()) {
				UpdateEmailDialogFragment dialog = UpdateEmailDialogFragment.newInstance();
				dialog.show(getFragmentManager(), "new_email_dialog");
			}
		} catch (IllegalStateException ex){
			Logger.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void onPositiveButtonPressed() {
		// Confirming the dialog records the event, then sends the email update and retries
		// registration.
		Utilities.recordEvent("profile_screen_event", "action_email_update_dialog_yes_btn_click", "true");
		callEmailAddressUpdateAPI();

	}

	@Override
	public void onNegativeButtonPressed() {

	}

	private void updateUserProfile() {
		// The avatar change is measured before any network call. When a gender must be sent, the
		// avatar step runs from that request's callback; otherwise it runs directly.
		boolean isAvatarUpdated = isAvatarToBeUpdated();

		if(isGenderToBeUpdated()) {
			updateUserGender(isAvatarUpdated);
		} else {
			updateAvatar(isAvatarUpdated);
		}
	}

	private boolean isAvatarToBeUpdated() {
		// A reference comparison: any newly set bitmap is a different object, so re-cropping even
		// the same picture counts as a change.
		return (mUserAvatarImg != null &&
				mUserAvatarImg.getDrawable() != null &&
				mOldUserAvatar != ((RoundedDrawable) mUserAvatarImg.getDrawable()).getBitmap());
	}
	private void updateAvatar(final boolean isAvatarUpdated) {
		// An unchanged avatar dismisses the dialog and closes the screen. A changed one needs a
		// network; the progress dialog is shown only if the gender step hasn't already shown one.
		if(isAvatarUpdated) {
			if (Utilities.isNetworkAvailable()) {
				updateUserFromScreenText();
				AvatarUploadService avatarService = new AvatarUploadService(new AvatarUploadService.Listener() {
					@Override
					public void avatarUploadSuccess(Object object) {
						// Success saves User locally and closes the screen. Failure restores the
						// previous bitmap and leaves the screen open.
						Utilities.showToast(getString(R.string.avatar_upload_success));
						dismissProgressDialog();

						UserDataController userDataController = UserDataController.getInstance();
						userDataController.saveUser(User.getInstance());
						finish();
						mOldUserAvatar = null;
					}

					@Override
					public void avatarUploadFailed(AppServiceError error) {
						Utilities.showToast(getString(R.string.avatar_upload_failed));
						dismissProgressDialog();
						mUserAvatarImg.setImageBitmap(mOldUserAvatar);
						mOldUserAvatar = null;
					}
				});
				avatarService.proceedToUploadAvatar();
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					showProgressDialog(R.string.avatar_uploading);
				}
			} else {
				dismissProgressDialog();
				Utilities.showToast(getString(R.string.no_network_available_text));
			}
		} else {
			dismissProgressDialog();
			finish();
		}
	}


	private boolean isGenderToBeUpdated() {
		// True only when the picker was shown, meaning no gender was stored in edit mode, and a
		// tile is selected.
		return (!isUserGenderSet && (maleImageView.isSelected() || femaleImageView.isSelected()));
	}

	private void updateUserGender(final boolean isAvatarUpdated) {
		// The gender is saved locally before any network call, and the app-upgrade notification is
		// cancelled. The avatar step then runs whether the server update succeeds, fails or is
		// skipped offline.
		User user = User.getInstance();
		if (maleImageView.isSelected()) {
			user.setGender(User.GENDER_MALE);
		} else if (femaleImageView.isSelected()) {
			user.setGender(User.GENDER_FEMALE);
		}
		UserDataController userDataController = UserDataController.getInstance();
		userDataController.saveUser(user);

		NotificationManager notifier = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notifier.cancel(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID);

		user.getUserGender();

		if(Utilities.isNetworkAvailable()) {
			RequestController controller = RequestController.getInstance();
			showProgressDialog(R.string.progress_bar_updating);
			controller.updateUserGender(new RequestListener<Object>() {
				@Override
				public void onRequestComplete(Object object) {
					updatePreferencesForUserGenderUpdateToServer(false);
					updateAvatar(isAvatarUpdated);
				}

				@Override
				public void onResponseError(Object object) {
					updatePreferencesForUserGenderUpdateToServer(true);
					updateAvatar(isAvatarUpdated);
				}
			});
		} else {
			updatePreferencesForUserGenderUpdateToServer(true);
			updateAvatar(isAvatarUpdated);
		}
	}

	private void updatePreferencesForUserGenderUpdateToServer(boolean isError) {
		// Refreshing the view switches it to read-only, now that a gender is stored. The
		// preference is written only on error or offline, and nothing here clears it.
		updateGenderView();
        if(isError) {
            Logger.debug(TAG, "::updatePreferencesForUserGenderUpdateToServer: error unable to update GENDER to server:");
            AppPreferences.putBoolean("sp_app_gender_updated", isError);
        }
	}

}
