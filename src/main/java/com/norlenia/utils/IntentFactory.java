package com.norlenia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.block.BlockListScreen;
import com.norlenia.ui.contactcard.ContactCardScreen;
import com.norlenia.ui.hoodle.HoodleScreen;
import com.norlenia.ui.phonebook.PhonebookScreen;
import com.norlenia.ui.registration.CountryListScreen;
import com.norlenia.ui.registration.GenderSelectScreen;
import com.norlenia.ui.registration.PNVCodeScreen;
import com.norlenia.ui.registration.PNVRegistrationScreen;
import com.norlenia.ui.registration.RegistrationPNVCodeScreen;
import com.norlenia.ui.registration.RegistrationProfileScreen;
import com.norlenia.ui.search.SearchScreen;
import com.norlenia.ui.settings.SettingsScreen;
import com.norlenia.ui.social.SocialAccountsScreen;
import com.norlenia.ui.social.SocialFriendListScreen;
import com.norlenia.ui.tour.TourSlideActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Properties;

/**
 * This class instantiate Intents for different launching activities.
 *
 */
public class IntentFactory {

    /**
     * Constructs and returns an intent for app main screen.
     */
    public static Intent getAppMainScreenIntent(Context context) {
        // A null context falls back to the application context. Starting an activity from that
        // context needs FLAG_ACTIVITY_NEW_TASK, which the returned intent does not carry, so the
        // caller adds it. The same fallback repeats in the other screen builders below.
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        Intent appMainIntent = new Intent(context, AppMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP means that if the main screen is already in the task,
        // everything above it is finished and the existing instance gets onNewIntent instead of
        // being recreated.
        appMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return appMainIntent;
    }

    /**
     * Constructs and returns an intent for social accounts screen.
     */
    public static Intent getSocialAccountScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, SocialAccountsScreen.class);
    }

    /**
     * Constructs and returns an intent for PNV registration screen.
     */
    public static Intent getPNVScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, PNVRegistrationScreen.class);
    }

    /**
     * Opens PNVCodeScreen. getPNVCodeScreenIntent below opens RegistrationPNVCodeScreen instead,
     * so the two names are easy to swap by mistake.
     */
    public static Intent getPNVCodeScreen(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, PNVCodeScreen.class);
    }

    /**
     * Constructs and returns an intent for PNV code for registering phone number.
     */
    public static Intent getPNVCodeScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, RegistrationPNVCodeScreen.class);
    }

    /**
     * Constructs and returns an intent for Settings screen.
     *
     * @param launchFromNotification - true if launching from Notification, false otherwise.
     */
    public static Intent getSettingsScreenIntent(Context context, boolean launchFromNotification) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        Intent settingsIntent = new Intent(context, SettingsScreen.class);
        // A notification launch has no calling activity, so the screen needs its own task. From
        // inside the app, CLEAR_TOP finishes any screens stacked above an existing settings
        // instance.
        if (launchFromNotification) {
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return settingsIntent;
    }

    /**
     * Constructs and returns an intent for Search screen.
     */
    public static Intent getSearchScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, SearchScreen.class);
    }

    /**
     * Constructs and returns an intent for Profile screen.
     */
    public static Intent getProfileScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, RegistrationProfileScreen.class);
    }

    /**
     * Constructs and returns an intent for Social Friend list screen.
     */
    public static Intent getSocialFriendListScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, SocialFriendListScreen.class);
    }

    /**
     * Constructs and returns an intent for Block list screen.
     */
    public static Intent getBlockListScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, BlockListScreen.class);
    }

    /**
     * Constructs and returns an intent for CountryList screen.
     */
    public static Intent getCountryListScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, CountryListScreen.class);
    }

    public static Intent getPhonebookScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, PhonebookScreen.class);
    }

    public static Intent getOpenGalleryIntent() {
        Intent openGallery = new Intent();
        openGallery.setAction(Intent.ACTION_PICK);
        openGallery.setType("image/*");
        return openGallery;
    }

    public static Intent getOpenCameraIntent(Uri imageFileUri) {
        Intent openCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an output URI the camera app returns only a small thumbnail in the result's
        // "data" extra. With one, it writes the full image to that URI, so it needs read and write
        // grants on it.
        if (imageFileUri != null) {
            openCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            openCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return openCamera;
    }

    /**
     * Starts the crop activity for the Image.
     *
     * @param context     - activity that starts the crop activity.
     * @param fromPathUri - Image path uri which needs to be cropped.
     *
     */
    public static void getImageCropIntent(Activity context, Uri fromPathUri) {
        // Despite its name, this starts the crop screen itself and returns nothing. The result is
        // delivered to context's onActivityResult. The crop is square and at least 256x256.
        CropImage.activity(fromPathUri)
                .setMinCropResultSize(256, 256)
                .setAspectRatio(1, 1)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(context);
    }

    /**
     * Creates an intent to call the passed phone number.
     *
     * @param phoneNumber - phone number to call.
     */
    public static Intent getMakeCallIntent(String phoneNumber) {
        // ACTION_CALL places the call without a confirm step and needs the CALL_PHONE permission
        // at run time.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        return intent;
    }

    /**
     * Create a intent for sending the sms message to the given number.
     */
    public static Intent getLaunchSmsIntent(String phoneNumber) {

        String uri = "smsto:" + phoneNumber;
        // ACTION_SENDTO with an smsto: URI only offers messaging apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

        // This ensures that the SMS app is launched in compose mode
        intent.putExtra("compose_mode", true);

        return intent;
    }

    /**
     * Create a intent for adding the contact card.
     */
    public static Intent getAddContactIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // Opens the contacts app's new-contact editor.
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        return intent;
    }


    /**
     * Constructs and returns an intent for contact card screen.
     */
    public static Intent getContactCardIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, ContactCardScreen.class);
    }

    /**
     * Constructs and returns an intent for Guided Tour screen.
     */
    public static Intent getGuidedTourScreenIntent(Context context, boolean isFirstWizard) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        Intent guidedTour = new Intent(context, TourSlideActivity.class);
        // The receiving screen must read the same "first_wizard_tour" key.
        guidedTour.putExtra("first_wizard_tour", isFirstWizard);
        return guidedTour;
    }

    public static Intent getPhoneBookContactCardIntent() {
        // No data URI is set here, so the caller has to supply the contact to edit before
        // launching.
        Intent in = new Intent(Intent.ACTION_EDIT);
        // finish the contact editor once the contact is saved
        in.putExtra("finishActivityOnSaveCompleted", true);
        return in;
    }

    public static Intent getSendEmailIntent(String id) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // EXTRA_EMAIL expects a String array even for a single recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{id});
        return intent;
    }

    public static Intent getShareIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_share_subject));
        Properties properties = Utilities.getProperties(context, "app.properties");
        // When app.properties cannot be loaded, the link stays empty and the shared text ends in a
        // trailing space.
        String website = "";
        if (properties != null) {
            website = properties.getProperty("WEBSITE");
        }
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.settings_share_text) + " " + website);
        // createChooser always shows the app picker, even when a default app is set for text
        // shares.
        return Intent.createChooser(intent, context.getString(R.string.settings_share_dialog_title));
    }

    /**
     * Intent to share the contact card via to the different apps installed in the phone.
     *
     * @param path    - filed vcard path
     */
    public static Intent getShareContactIntent(Context context, Uri path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/x-vcard");//set the vcf file type
        intent.putExtra(Intent.EXTRA_STREAM, path);
        return intent;
    }

    public static Intent getAppHoodleShareIntent(Context context, Uri imageUri, String extraText, String appPackageName) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage limits delivery to that one app. If it is not installed, startActivity throws
        // ActivityNotFoundException.
        intent.setPackage(appPackageName);
        intent.setType("image/jpg");
        // The target app needs this grant to read imageUri when it is a content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        if (extraText != null)
            intent.putExtra(Intent.EXTRA_TEXT, extraText);
        return intent;
    }

    public static Intent getHoodleScreenIntent(Context context, byte type) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        Intent hoodleIntent = new Intent(context, HoodleScreen.class);
        // Stored as a byte extra, so the receiver must read it with getByteExtra.
        hoodleIntent.putExtra("hoodle_type", type);
        return hoodleIntent;
    }

    public static Intent getLauncherScreenIntent(Context context) {
        context = (context == null) ? App.getInstance().getApplicationContext() : context;
        Intent hoodleIntent = new Intent(context, LauncherScreen.class);
        // CLEAR_TASK only has an effect together with FLAG_ACTIVITY_NEW_TASK, which the caller
        // adds.
        hoodleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return hoodleIntent;
    }

    public static Intent getGenderUpdateScreenIntent(Context context) {
        context = context == null ? App.getInstance().getApplicationContext() : context;
        return new Intent(context, GenderSelectScreen.class);
    }
}
