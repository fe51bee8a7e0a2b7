/*
 * Static helpers used across the app: phone-number cleanup and normalization built on the
 * platform's PhoneNumberUtils and libphonenumber, date and duration text, screen-density and
 * avatar sizing, clipboard, toast and dialog helpers, account and installed-package lookups,
 * analytics events, and small readers and writers over AppPreferences, HellowPreferences and asset
 * property files. Most helpers reach the application context through App.getInstance() instead of
 * taking a Context, so that singleton must exist before they run. Phone helpers fall back to the
 * country code from User.getInstance() when the caller gives none. The density helpers all pass
 * through getScreenSize, whose 1 to 5 bucket drives both getScreenDensity and getAvatarSize.
 */
package com.norlenia.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.android.receivers.PassiveLocationChangedReceiver;
import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.model.CountryModel;
import com.norlenia.model.HolaaTokenModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.request.RequestParam;
import com.norlenia.services.location.RecordLocationService;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class Utilities {
    /**
     * Log tag used by the debug and error calls in this class.
     */
    public static String TAG = "Utilities";

    /**
     * Whitespace counts as empty, so "   " returns true just like null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Removes formatting characters and normalizes a leading "00" or "0" prefix.
     *
     * @param phoneNumber number to format
     * @return formatted number
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // A null input is passed straight through and returned as null.
        if (phoneNumber != null) {
            phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            // PhoneNumberUtils may add spaces, dashes or brackets, so these replacements strip
            // them again and leave only digits and a possible plus.
            phoneNumber = phoneNumber.replace(" ", "");
            phoneNumber = phoneNumber.replace("-", "");
            phoneNumber = phoneNumber.replace("(", "");
            phoneNumber = phoneNumber.replace(")", "");

            // The "00" international prefix becomes "+", while a single leading "0" trunk prefix
            // is dropped without adding a country code; for example "(020) 123-456" ends as
            // "20123456".
            if (phoneNumber.startsWith("00")) {
                phoneNumber = "+" + phoneNumber.substring(2);
            } else if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.substring(1);
            }
        }
        return phoneNumber;
    }

    /**
     * Null-safe equality: two nulls are equal, and one null is never equal to a non-null Uri.
     */
    public static boolean areEqual(Uri uri1, Uri uri2) {
        if (uri1 == null && uri2 == null) {
            return true;
        }

        if (uri1 == null || uri2 == null) {
            return false;
        }

        return uri1.equals(uri2);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the application context, so it can be called without an Activity at hand.
     */
    public static void showToast(String text) {
        Toast.makeText(App.getInstance().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * length is handed straight to Toast, so callers should pass Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(String text, int length) {
        Toast.makeText(App.getInstance().getApplicationContext(), text, length).show();
    }

    /**
     * Always shows for the long duration and centred on the screen instead of at the default
     * bottom position.
     */
    public static void showToastAtCenter(String text) {
        Toast toast = Toast.makeText(App.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The separator goes only between elements, so {"a","b","c"} with "," gives "a,b,c" and an
     * empty array gives "". A null array throws.
     */
    public static String convertArrayToString(String[] array, String separator) {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            retVal.append(array[i]);
            if (i < array.length - 1) {
                retVal.append(separator);
            }
        }
        return retVal.toString();
    }

    /**
     * String.split reads separator as a regular expression, so "." or "|" must be escaped to split
     * on the literal character, and trailing empty pieces are dropped.
     */
    public static String[] convertStringToArray(String str, String separator) {
        return str.split(separator);
    }

    /**
     * Guards only against null; any non-null text, even an empty one, is handed to Uri.parse.
     */
    public static Uri parseUriOrNull(String uriStr) {
        if (uriStr == null) {
            return null;
        }
        return Uri.parse(uriStr);
    }

    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline with integer division, so 10 dp at 240 dpi
     * gives 10 * 240 / 160 = 15 px and fractions are truncated.
     */
    public static int getPixelFromDP(int dips) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) App.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        return dips * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Removes every plus sign, not only a leading one.
     */
    public static String removePlusFromPhoneNo(String mobileNumber) {
        if (mobileNumber != null) {
            mobileNumber = mobileNumber.replace("+", "");
        }

        return mobileNumber;
    }


    /**
     * Adds the plus only when it is missing, so calling it twice leaves a single leading "+".
     */
    public static String addPlusToPhoneNo(String mobileNumber) {
        if (mobileNumber != null && !mobileNumber.startsWith("+")) {
            mobileNumber = "+" + mobileNumber;
        }

        return mobileNumber;
    }

    /**
     * Looks up the file path column of a media content Uri; returns null when the query gives no
     * cursor or no rows.
     */
    public static String getImagePath(Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = App.getInstance().getApplicationContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            // The cursor is closed on both branches, in the finally block after reading the first
            // row or straight away when it is empty.
            if (cursor.getCount() >= 1) {
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                } finally {
                    if (cursor != null) {
                        cursor.close(); //close cursor
                    }
                }
            } else {
                cursor.close();
            }
        }
        return path;
    }


    /**
     * Buckets the device density into 1 (low) to 5 (extra-extra-high); exact standard densities
     * match a case directly and any other dpi is rounded down by getFloorScreenSize.
     */
    private static int getScreenSize() {
        int size;
        int densityDpi = App.getInstance().getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                size = 1;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                size = 2;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                size = 3;
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                size = 4;
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                size = 5;
                break;

            default:
                // For example a 200 dpi screen is not a standard constant and becomes bucket 2,
                // while 560 dpi becomes bucket 5.
                size = getFloorScreenSize(densityDpi);
                break;
        }
        return size;
    }


    /**
     * Turns the density bucket into a resource qualifier name; low-density screens share "mdpi".
     */
    public static String getScreenDensity() {
        String retVal;
        switch (getScreenSize()) {
            case 3:
                retVal = "hdpi";
                break;
            case 4:
                retVal = "xhdpi";
                break;
            case 5:
                retVal = "xxhdpi";
                break;
            case 1:
            case 2:
                retVal = "mdpi";
                break;
            default:
                retVal = "hdpi";
                break;
        }

        return retVal;
    }

    /**
     * Sizes follow the 1 : 1.5 : 2 : 3 density ratios from 54 px, so low and medium share 54.
     * REQUEST_AVATAR (the full avatar) gets 0, which leaves the download unscaled.
     */
    public static int getAvatarSize(int requestType) {
        // The full-avatar request skips the density lookup completely.
        if (requestType == RequestParam.REQUEST_AVATAR) {
            return 0;
        }

        int size;
        switch (getScreenSize()) {
            case 1:
            case 2:
                size = 54;
                break;
            case 3:
                size = 81;
                break;
            case 4:
                size = 108;
                break;
            case 5:
                size = 162;
                break;
            default:
                size = 0;
                break;
        }

        return size;
    }

    /**
     * Reports true as soon as any network reports CONNECTED, whatever its type.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null)
            return false;

        try {
            // getAllNetworkInfo may throw on some devices, so both exception types are logged and
            // the method falls through to false.
            NetworkInfo[] allNetworkInfos = connectivity.getAllNetworkInfo();
            if (allNetworkInfos != null)
                for (int index = 0; index < allNetworkInfos.length; index++) {
                    if (allNetworkInfos[index].getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
        } catch (IllegalArgumentException e) {
            Logger.error(e.getMessage(), e);
        } catch (SecurityException e) {
            Logger.error(e.getMessage(), e);
        }

        return false;
    }

    /**
     * Strips the country calling code using the user's stored country code as the default region
     * for numbers without a plus.
     */
    public static String getNumberWithoutCountryCode(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode = User.getInstance().getCountryCode();
        String phoneNumWithoutCountryCode = phone;
        Phonenumber.PhoneNumber parsedNumber;
        try {
            parsedNumber = phoneUtil.parse(phone, countryCode);
            // Set before the validity check so that a parsable but invalid number still yields its
            // national digits.
            phoneNumWithoutCountryCode = String.valueOf(parsedNumber.getNationalNumber());

            if (phoneUtil.isValidNumber(parsedNumber)) {
                String phoneNumInE164 = phoneUtil
                        .format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                // For a valid number the E.164 text loses its "+<code>" part, e.g. "+4420..." with
                // code 44 becomes "20...". A parse failure returns the input unchanged.
                phoneNumWithoutCountryCode = phoneNumInE164.replace("+" + parsedNumber.getCountryCode(), "");
                return phoneNumWithoutCountryCode;
            }

        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return phoneNumWithoutCountryCode;
    }

    /**
     * Returns 0 for a null number; otherwise it starts from the prefix CountryLoader gives for the
     * user's country and replaces it with the code libphonenumber parses from the number.
     */
    public static int getCountryCodeFromPhoneNumber(String mobileNumber) {
        int countryCode = 0;

        if (mobileNumber != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String countryDailCode = User.getInstance().getCountryCode();

            CountryModel model = CountryLoader.getCountryNameAndPrefix(countryDailCode);
            if (model != null) {
                countryCode = model.getCountryPrefix();
            }
            Phonenumber.PhoneNumber parsedNumber;
            try {
                parsedNumber = phoneUtil.parse(mobileNumber, countryDailCode);
                countryCode = parsedNumber.getCountryCode();
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }

        return countryCode;
    }

    /**
     * An empty countryDailCode falls back to the user's country code; any parse failure leaves num
     * null so the method answers false.
     */
    public static boolean isValidNumber(String mobileNumber, String countryDailCode) {
        boolean retVal = false;

        if (isEmpty(mobileNumber))
            return false;

        Phonenumber.PhoneNumber num = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            if (isEmpty(countryDailCode)) {
                countryDailCode = User.getInstance().getCountryCode();
            }
            num = phoneUtil.parse(mobileNumber, countryDailCode);
        } catch (NumberParseException e) {
            Logger.debug(TAG, e.getMessage());
        }

        if (num != null) {
            retVal = phoneUtil.isValidNumber(num);
        }

        return retVal;
    }

    /**
     * Turns a number into international form: valid numbers come back as E.164, and other numbers
     * get a plus-country-code prefix added by hand.
     */
    public static String getNormalizedNumber(final String phoneNumber, String countryCode) {
        Logger.info("getNormalizedNumber caller for number : " + phoneNumber);
        String retVal = phoneNumber;

        if (isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber num = null;
        try {
            // Defaulting inside the try means a missing user country code is caught by the broad
            // handlers and leaves num null.
            if (isEmpty(countryCode)) {
                countryCode = User.getInstance().getCountryCode();
            }
            num = phoneUtil.parse(phoneNumber, countryCode);
        } catch (NumberParseException e) {
            Logger.debug(TAG, e.getMessage());
        } catch (IllegalStateException e) {
            Logger.debug(TAG, e.getMessage());
        } catch (Exception e) {
            Logger.debug(TAG, e.getMessage());
        }

        // checkForCountryCode stays true when parsing failed or the parsed number is invalid; only
        // a valid parse takes the E.164 branch.
        boolean checkForCountryCode = true;
        String countryCodeStr = null;
        if (num != null) {
            checkForCountryCode = !phoneUtil.isValidNumber(num);
            // The parsed country code is kept even for an invalid number so the manual branch can
            // reuse it.
            countryCodeStr = "+" + num.getCountryCode();
        }

        if (checkForCountryCode) {
            retVal = formatPhoneNumber(phoneNumber);
            if (!retVal.startsWith("+")) {

                // With no parse result the prefix comes from CountryLoader, and if that lookup
                // finds nothing the number just gets a bare "+".
                if (countryCodeStr == null) {
                    CountryModel model = CountryLoader.getCountryNameAndPrefix(countryCode);
                    if (model != null) {
                        countryCodeStr = "+" + model.getCountryPrefix();
                    } else {
                        countryCodeStr = "+";
                    }
                }

                // Example: parse of "5551234" gives country code 1 but is invalid, so
                // formatPhoneNumber keeps "5551234", and the else branch returns "+15551234".
                if (retVal.startsWith("00")) {
                    retVal = "+" + retVal.substring(2);
                } else if (retVal.startsWith("0")) {
                    retVal = retVal.substring(1);
                    retVal = countryCodeStr + retVal;
                } else {
                    retVal = countryCodeStr + retVal;
                }
            }
        } else {
            retVal = phoneUtil.format(num, PhoneNumberUtil.PhoneNumberFormat.E164);
        }

        return retVal;
    }

    /**
     * Joins provider, city and circle in that order with ", ", skipping empty parts, so only city
     * and circle give "City, Circle" and none gives "".
     */
    public static String getProviderInfo(ContactModel contact) {
        StringBuilder builder = new StringBuilder("");
        String provider = contact.getProvider(), city, circle;


        if (!isEmpty(provider)) {
            builder.append(provider);
        }
        city = contact.getCity();
        if (!isEmpty(city)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(city);
        }
        circle = contact.getCircle();
        if (!isEmpty(circle)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(circle);
        }


        return builder.toString();
    }

    /**
     * Returns the bitmap's memory size in bytes, not its pixel dimensions.
     */
    @SuppressLint("NewApi")
    public static int getAvatarSize(final Bitmap avatar) {
        int size;
        // getByteCount exists only from API 12; earlier releases multiply the bytes per row by the
        // row count, which gives the same figure.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            size = avatar.getByteCount();
        } else {
            size = avatar.getRowBytes() * avatar.getHeight();
        }
        return size;
    }

    /**
     * Labels a timestamp relative to today: "today" or "yesterday" plus the time, the weekday name
     * for 2 to 6 days back, and "d MMM," plus the time for older dates.
     */
    public static String getFormattedDate(final long time) {

        Calendar today = Calendar.getInstance();
        Calendar sourceDate = Calendar.getInstance();
        sourceDate.setTimeInMillis(time);
        String retVal;

        // today comes first, so past dates give positive days; a time later than today also gives
        // 0 and is labelled as today.
        int days = getDayDifference(today.getTimeInMillis(), sourceDate.getTimeInMillis());
        final Context context = App.getInstance().getApplicationContext();

        if (days == 0) {
            retVal = context.getString(R.string.today_name) + " " + getFormattedTime(time);
        } else if (days == 1) {
            retVal = context.getString(R.string.yesterday_name) + " " + getFormattedTime(time);

        } else if (days > 1 && days < 7) {
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault());
            retVal = simpleDateformat.format((sourceDate.getTime())) + " " + getFormattedTime(time);
        } else {
            retVal = DateFormat.format("d MMM,", time).toString();
            retVal += " " + getFormattedTime(time);
        }

        return retVal;
    }


    /**
     * Uses a fixed month-day-year pattern, for example "Mar 5, 2021".
     */
    public static String getFormattedDateWithoutTime(final long time) {
        return DateFormat.format("MMM d, yyyy", time).toString();
    }

    /**
     * Follows the device's 12 or 24 hour setting through DateFormat.getTimeFormat.
     */
    public static String getFormattedTime(final long time) {
        final Context context = App.getInstance().getApplicationContext();
        final java.text.DateFormat formatter;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        formatter = DateFormat.getTimeFormat(context);
        return formatter.format(calendar.getTime());
    }

    /**
     * Counts calendar-day boundaries between the midnights of the two days, not 24-hour periods,
     * so 23:59 and 00:01 the next day differ by 1.
     */
    public static int getDayDifference(final long date1, final long date2) {

        Calendar sourceCalendar = Calendar.getInstance();
        sourceCalendar.setTimeInMillis(date1);
        sourceCalendar.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
        sourceCalendar.set(Calendar.MINUTE, 0); // set minutes to zero
        sourceCalendar.set(Calendar.SECOND, 0); //set seconds to zero
        sourceCalendar.set(Calendar.MILLISECOND, 0);

        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTimeInMillis(date2);
        targetCalendar.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
        targetCalendar.set(Calendar.MINUTE, 0); // set minutes to zero
        targetCalendar.set(Calendar.SECOND, 0); //set seconds to zero
        targetCalendar.set(Calendar.MILLISECOND, 0);

        int daysDiff = 0;

        // Steps the target forward one day at a time until it reaches the source day; if date2 is
        // on or after date1's day the loop never runs and 0 is returned. The loop runs once per
        // day of difference.
        while (targetCalendar.before(sourceCalendar)) {
            targetCalendar.add(Calendar.DAY_OF_MONTH, 1);
            daysDiff++;
        }

        return daysDiff;
    }

    /**
     * Loads a properties file from the app assets. Returns null when the file cannot be opened; if
     * loading fails after opening, the empty or partly filled Properties object is returned.
     */
    public static Properties getProperties(final Context context, String fileName) {
        Properties properties = null;
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(fileName);
            properties = new Properties();
            properties.load(inputStream);
        } catch (IOException e) {
            Logger.debug("AssetsPropertyReader", e.toString());
        } finally {
            closeQuietly(inputStream);
        }
        return properties;
    }

    /**
     * Accepts null and logs close errors instead of throwing, so it can sit in finally blocks.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.debug(TAG, e.toString());
            }
        }
    }

    /**
     * Builds an identifier of the form "h_<partnerId>_ad_<versionCode>", e.g. partner "p1" and
     * version 42 give "h_p1_ad_42".
     */
    public static String getPartnerId() {
        String partnerId = "";

        Properties property = new Properties();
        AssetManager assetManager = App.getInstance().getResources().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("partner.properties");
            property.load(inputStream);
            // If the key is absent getProperty returns null, and the string concatenation below
            // then writes the text "null" for the partner part.
            partnerId = property.getProperty("hellow.app.partnerid");
        } catch (IOException e) {
            Logger.error(TAG, e);
        } finally {
            closeQuietly(inputStream);
        }

        // versionCode stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = App.getInstance().getApplicationContext()
                    .getPackageManager().getPackageInfo(App.getInstance().getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return "h_" + partnerId + "_ad_" + versionCode;
    }


    /**
     * Always returns true once the clip is set, and shows a "copied" toast each time; the clip
     * label is the package name.
     */
    @SuppressLint("NewApi")
    public static boolean copyToClipBoard(final Context context, final String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getPackageName(),
                text);
        clipboard.setPrimaryClip(clip);
        Utilities.showToast(context.getString(R.string.text_copied));

        return true;
    }

    /**
     * Returns null when the clipboard is empty or its first item has no text form; only the first
     * item is read.
     */
    public static String getDataFromClipBoard(final Context context) {
        String pasteString = null;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

            if (item != null && item.getText() != null) {
                pasteString = item.getText().toString();
            }
        }
        return pasteString;
    }

    /**
     * Decodes the image fully, then if either side is larger than the target it resizes to exactly
     * avatarWidth by avatarHeight, which can change the aspect ratio.
     */
    public static byte[] createScaledBitmap(final byte[] bytes, final int avatarWidth,
                                            final int avatarHeight) {
        byte[] retVal = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // outWidth and outHeight are filled by the full decode because inJustDecodeBounds is
        // false.
        if (bitmap != null && (options.outHeight > avatarHeight || options.outWidth > avatarWidth)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, avatarWidth, avatarHeight, true);
        }
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 85 even when no scaling happened; returns null when
            // the bytes cannot be decoded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            retVal = out.toByteArray();
        }
        return retVal;
    }

    /**
     * Unlike getPixelFromDP this uses the resources' display metrics and TypedValue, which also
     * truncates the float result to int.
     */
    public static int convertDpIntoPixels(final int dp) {
        DisplayMetrics metrics = App.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }


    /**
     * The stored choice is read only when PlatformUtilities.isVersion21orAbove21() is false;
     * otherwise the answer is always false.
     */
    public static boolean isFullCallScreen() {
        if (!PlatformUtilities.isVersion21orAbove21()) {
            return AppPreferences.getBoolean("more_show_call_screen_full", false);
        }
        return false;
    }

    public static boolean isBackupCallLogEnabled() {
        return AppPreferences.getBoolean("more_backup_restore_calllog", true);
    }

    /**
     * Lists days, hours, minutes and seconds, padding each to two digits and skipping parts that
     * are zero; 3725 gives "01 hour 02 min 05 sec" and 0 or less gives "".
     */
    public static String getDurationAsString(long seconds) {
        String duration = "";
        if (seconds <= 0) return duration;

        String day="", hrs = "", min = "", sec = "";
        int liveTime = (int) seconds;
        int second = liveTime % 60;
        int minute = (int) (seconds / 60 % 60);
        int hour = (int) (seconds / 3600 % 24);
        int days = (int) (seconds / 86400);

        if(second < 10) sec = "0";
        if(minute < 10) min = "0";
        if(hour < 10) hrs = "0";
        if(days < 10) day = "0";

        if (days >= 1) duration += day+days + " day ";
        if (hour >= 1) duration += hrs + hour + " hour ";
        if (minute >= 1) duration += min + minute + " min ";
        if (second >= 1) duration += sec + second + " sec";

        return duration;
    }

    /**
     * Shows hours and minutes, or seconds alone only when both are zero: 3725 gives "01 hrs : 02
     * mins", 45 gives "45 secs", 0 gives "00 secs", and negatives give "".
     */
    public static String getDuration(int seconds) {
        String duration = "";
        if (seconds < 0)
            return duration;
        int hours = seconds / 3600;
        // minuts first holds the seconds left after whole hours; the seconds part is taken before
        // it is divided down to minutes.
        int minuts = seconds - hours * 3600;
        int sec = minuts % 60;

        minuts = minuts / 60;

        String zero = "0";
        String secZeroPrefix = "";
        String minZeroPrefix = "";
        String hrzeroPrefix = "";

        if (minuts < 10) {
            minZeroPrefix = zero;
        }

        if (hours < 10) {
            hrzeroPrefix = zero;
        }

        if (hours > 0) {
            duration = hrzeroPrefix + hours + " hrs : ";
        }
        // Minutes are written whenever hours were, so 3600 gives "01 hrs : 00 mins".
        if (minuts > 0 || !isEmpty(duration)) {
            duration += minZeroPrefix + minuts + " mins";
        }
        if (isEmpty(duration)) {
            if (sec < 10) {
                secZeroPrefix = zero;
            }
            duration += secZeroPrefix + sec + " secs";
        }
        return duration;
    }

    public static boolean isWhatsAppInstalled() {
        return appInstalledOrNot("com.whatsapp");
    }

    public static boolean isNimbuzzInstalled() {
        return appInstalledOrNot("com.nimbuzz");
    }

    public static boolean isTwitterInstalled() {
        return appInstalledOrNot("com.twitter.android");
    }

    /**
     * Treats the package as installed when the package manager can find it; any
     * NameNotFoundException means false.
     */
    private static boolean appInstalledOrNot(String packageName) {
        PackageManager pm = App.getInstance().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * True only when the stored app state equals 3.
     */
    public static boolean isUserRegistered() {
        int appState = HellowPreferences.getInt("app_state");

        Logger.debug("SHARED_PREFS_APP_STATE ::" + appState, 2112);

        return (appState == 3) ? true : false;
    }


    public static boolean isHolaaLiteInstalled() {

        return appInstalledOrNot("com.holaalite");
    }

    /**
     * Reads the phone number from another installed package's shared preferences through
     * createPackageContext; returns null when that package is absent or the key is unset.
     */
    public static String getHolaaLiteVerifiedNumber() {
        String phoneNumber = null;
        try {
            Context ctx = App.getInstance().createPackageContext("com.holaalite", 0);
            SharedPreferences pref = ctx.getSharedPreferences("com.holaalite.sharedPref", Context.MODE_PRIVATE);
            phoneNumber = pref.getString("phone_number", null);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Not data shared " + e.toString(), e);
        }
        return phoneNumber;
    }

    /**
     * Same cross-package read as the method above, for the stored country code.
     */
    public static String getHolaaLiteCountryCode() {
        String countryCode = null;
        try {
            Context ctx = App.getInstance().createPackageContext("com.holaalite", 0);
            SharedPreferences pref = ctx.getSharedPreferences("com.holaalite.sharedPref", Context.MODE_PRIVATE);
            countryCode = pref.getString("user_country_code", null);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Not data shared " + e.toString(), e);
        }
        return countryCode;
    }

    /**
     * Returns the next cohort event number due to be sent, or 0 when none is due; it does not
     * store the new event, so the caller must do that after sending.
     */
    public static byte getNextAppsFlyerCohertEventToSend() {
        byte currentEvent = (byte) AppPreferences.getInt("sp_apps_flyer_cohert_event", 0);
        // 5 is the last cohort event (day 90)
        if (currentEvent != 5) {
            long regTimestamp = AppPreferences.getLong("sp_registration_timestamp");
            byte nextEvent = getNextEventToSend(currentEvent);
            // Example: stored event 2 makes the next event 3, whose threshold is 30 days, so 3 is
            // returned only once more than 30 days have passed since the registration timestamp.
            if (System.currentTimeMillis() > regTimestamp + getNextEventTimeStamp(nextEvent)) {
                return nextEvent;
            }
        }
        return 0;
    }

    /**
     * Colours are applied in the show listener because AlertDialog buttons do not exist until the
     * dialog is shown; it must be called before show().
     */
    public static void updateButtonColor(AlertDialog dialog) {
        try {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (dialog != null && dialog instanceof AlertDialog) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positiveButton != null) {
                            positiveButton.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.primary));
                        }
                        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (negativeButton != null) {
                            negativeButton.setTextColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.dialog_negative_button_color));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the same category, action and label both to Firebase Analytics, as a view-item event,
     * and to the app's Analytics tracker.
     */
    public static void recordEvent(final String category, final String action, final String label) {
        FirebaseAnalytics mFirebaseAnalytics = App.getInstance().getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("category", category);
        bundle.putString("label", label);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = App.getInstance().getTracker(App.TrackerName.APP_TRACKER);
        User owner = User.getInstance();
        // The tracker user id is country code plus phone number, set only when a phone number is
        // stored.
        if (owner.getPhoneNumber() != null && !owner.getPhoneNumber().isEmpty())
            mTracker.set("&uid", owner.getCountryCode() + owner.getPhoneNumber());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static boolean isPhoneBookUploaded() {
        return AppPreferences.getBoolean("upload_reqd", false);
    }

    public static boolean isFbPostEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext())
                .getBoolean("more_post_hellow", true);
    }

    /**
     * Returns true / false according to current facebook connect status
     */
    public static boolean isFBSessionConnected() {
        // Any stored value, even an empty string, counts as connected.
        return HellowPreferences.getString("facebook_state") != null;
    }

    /**
     * Defaults to auth type 1 when nothing is stored.
     */
    public static int getCurrentAuthType() {
        int authType = AppPreferences.getInt("sp_app_auth_type", 1);
        return authType;
    }

    public static void setCurrentAuthType(int authType) {
        AppPreferences.putInt("sp_app_auth_type", authType);
    }

    /**
     * Stores expiry and token before switching the auth type to 2, so readers that see type 2 find
     * the token present.
     */
    public static void persistHolaaAuthToken(HolaaTokenModel holaaTokenModel) {
        AppPreferences.putLong("sp_app_holaa_token_expires_in", holaaTokenModel.getExpirationTime());
        AppPreferences.putString("sp_app_auth_holaa_token", holaaTokenModel.getToken());
        setCurrentAuthType(2);
    }

    /**
     * The stored value is compared with the current wall-clock time, so it must be an absolute
     * epoch time in milliseconds.
     */
    public static boolean isAuthTokenExpired() {
        Long expiresIn = AppPreferences.getLong("sp_app_holaa_token_expires_in");
        Logger.debug("Holaa Auth token expires at :" + expiresIn, 2112);
        return System.currentTimeMillis() > expiresIn;
    }

    /**
     * Google account names take priority; other accounts are used only when there are none, and
     * the result can be null when the device has no matching accounts.
     */
    public static ArrayList<String> getEmailIDs() {
        ArrayList<String> emailsid = getGoogleAccount();
        if (emailsid != null && emailsid.size() > 0)
            return emailsid;
        return getOtherAccountsEmailID();
    }

    /**
     * Returns null rather than an empty list when no account of the "com.google" type exists.
     */
    public static ArrayList<String> getGoogleAccount() {
        android.accounts.AccountManager manager = AccountManager.get(App.getInstance().getApplicationContext());
        android.accounts.Account[] accountsByType = manager.getAccountsByType("com.google");
        ArrayList<String> list = null;
        if (accountsByType.length > 0) {
            list = new ArrayList<String>();
            for (int i = 0; i < accountsByType.length; i++) {
                list.add(accountsByType[i].name);
            }
        }
        return list;
    }

    /**
     * Keeps only account names that match the platform email pattern; the list is empty rather
     * than null when accounts exist but none match.
     */
    private static ArrayList<String> getOtherAccountsEmailID() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(App.getInstance().getApplicationContext()).getAccounts();
        ArrayList<String> list = null;

        if (accounts.length > 0) {
            list = new ArrayList<String>();
            for (int i = 0; i < accounts.length; i++) {
                if (emailPattern.matcher(accounts[i].name).matches()) {
                    list.add(accounts[i].name);
                }
            }
        }
        return list;
    }

    /**
     * Returns the neutral background unless filling is requested and the gender is male or female.
     */
    public static int getBGColorForGenderView(byte gender, boolean shouldBeBgFilled) {
        int bgColor = App.getInstance().getResources().getColor(R.color.user_gender_bg_color);
        if (shouldBeBgFilled) {
            switch (gender) {
                case User.GENDER_MALE:
                    bgColor = App.getInstance().getResources().getColor(R.color.user_gender_male_bg_color);
                    break;

                case User.GENDER_FEMALE:
                    bgColor = App.getInstance().getResources().getColor(R.color.user_gender_female_bg_color);
                    break;
            }
        }
        return bgColor;
    }

    /**
     * A null location clears all three stored keys, so loadUserFinalLocation then returns null.
     */
    public static void saveUserFinalLocation(Location location) {
        if(location == null){
            AppPreferences.removeKey("sp_app_last_location_lat");
            AppPreferences.removeKey("sp_app_last_location_lon");
            AppPreferences.removeKey("sp_app_last_location_provider");
        }
        else {
            AppPreferences.putString("sp_app_last_location_lat", String.valueOf(location.getLatitude()));
            AppPreferences.putString("sp_app_last_location_lon", String.valueOf(location.getLongitude()));
            AppPreferences.putString("sp_app_last_location_provider", location.getProvider());
        }
    }

    /**
     * Rebuilds a Location from the stored strings; latitude and longitude must both be present,
     * and the provider may be null.
     */
    public static Location loadUserFinalLocation() {
        Location location = null;
        String lat = AppPreferences.getString("sp_app_last_location_lat", null);
        String lon = AppPreferences.getString("sp_app_last_location_lon", null);

        if(lat != null && lon != null) {
            String provider = AppPreferences.getString("sp_app_last_location_provider", null);
            location = new Location(provider);
            location.setLatitude(Double.parseDouble(lat));
            location.setLongitude(Double.parseDouble(lon));
        }
        return location;
    }

    /**
     * Records the current time in milliseconds as the last location update.
     */
    public static void setLocationUpdatedTimeStamp(){
        AppPreferences.putLong("sp_app_location_updated", System.currentTimeMillis());
    }

    public static long getLocationUpdatedTimeStamp(){
        return AppPreferences.getLong("sp_app_location_updated");
    }

    /**
     * Registers for passive location updates delivered as broadcasts to
     * PassiveLocationChangedReceiver, then starts RecordLocationService.
     */
    public static void updateUserLocationToServer() {
        Context applicationContext = App.getInstance().getApplicationContext();
        LocationManager locMgr = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        Intent intent = new Intent(applicationContext, PassiveLocationChangedReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse the same
        // PendingIntent, so the registration is updated rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Returns without registering or starting the service unless at least one of fine or
        // coarse location permission is granted.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // When triggered, location updates will be received in the PendingIntent broadcast
        locMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 15 * 60 * 1000, 75, pendingIntent);
        // The service is started only after the passive registration has been made.
        applicationContext.startService(new Intent(applicationContext, RecordLocationService.class));
    }

    /**
     * Returns the MD5 digest as lowercase hex, or "" if MD5 is unavailable.
     */
    public static String md5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(md5.getBytes(Charset.forName("US-ASCII")), 0, md5.length());
            byte[] magnitude = md.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // The width is twice the digest length, 32 for 16 bytes, and zero padding keeps
            // leading zero bytes in the hex string.
            String hash = String.format("%0" + (magnitude.length << 1) + "x", bi);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Steps events 0 to 4 up by one; any other value, including the last event 5, maps to 0.
     */
    private static byte getNextEventToSend(byte currentEvent) {
        byte nextEvent;
        switch (currentEvent) {
            case 0:
                nextEvent = 1;
                break;

            case 1:
                nextEvent = 2;
                break;

            case 2:
                nextEvent = 3;
                break;

            case 3:
                nextEvent = 4;
                break;

            case 4:
                nextEvent = 5;
                break;

            default:
                nextEvent = 0;
                break;
        }
        return nextEvent;

    }

    /**
     * Thresholds are 7, 15, 30, 60 and 90 days after registration in milliseconds; the long
     * literal keeps the arithmetic from overflowing int, and 90 days is 7,776,000,000 ms.
     */
    private static long getNextEventTimeStamp(byte event) {
        long timeStamp;
        switch (event) {
            case 1:
                timeStamp = 7L * 24 * 3600 * 1000;
                break;

            case 2:
                timeStamp = 15L * 24 * 3600 * 1000;
                break;

            case 3:
                timeStamp = 30L * 24 * 3600 * 1000;
                break;

            case 4:
                timeStamp = 60L * 24 * 3600 * 1000;
                break;

            case 5:
                timeStamp = 90L * 24 * 3600 * 1000;
                break;

            default:
                timeStamp = 0;
                break;
        }
        return timeStamp;
    }

    /*
     * Maps the cohort event number to its event name
     */
    public static String getAppsFlyerCohertEvent(byte eventNo) {
        // Event numbers outside 1 to 5 have no name and yield null.
        String eventName;
        switch (eventNo) {
            case 1:
                eventName = "DAY_7";
                break;

            case 2:
                eventName = "DAY_15";
                break;

            case 3:
                eventName = "DAY_30";
                break;

            case 4:

                eventName = "DAY_60";
                break;

            case 5:
                eventName = "DAY_90";
                break;

            default:
                eventName = null;
                break;
        }
        return eventName;
    }


    /**
     * Rounds an arbitrary dpi down to the nearest density bucket: below 160 is 1, 160 to 239 is 2,
     * 240 to 319 is 3, 320 to 479 is 4, and 480 or more is 5.
     */
    private static int getFloorScreenSize(int size) {
        int retSize = -1;

        if (size < 120) {
            retSize = 1;
        } else if (size >= 120 && size < 160) {
            retSize = 1;
        } else if (size >= 160 && size < 240) {
            retSize = 2;
        } else if (size >= 240 && size < 320) {
            retSize = 3;
        } else if (size >= 320 && size < 480) {
            retSize = 4;
        } else {
            retSize = 5;
        }

        return retSize;
    }

}
