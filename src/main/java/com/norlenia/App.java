package com.norlenia;

import android.app.Application;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlenia.android.receivers.HoodleReminderAlarmService;
import com.norlenia.controller.RequestController;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.googleads.GoogleAdsController;
import com.norlenia.hoodle.HoodleNotificationManager;
import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.model.User;
import com.norlenia.notification.UpgradeBannerNotification;
import com.norlenia.notification.registeration.RegistrationAlarmReceiver;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.request.StatLoggerRequest;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.search.AutoSearchDialog;
import com.norlenia.utils.Utilities;

import java.util.HashMap;

/**
 * The application: holds the server host the app talks to, the app mode, the analytics handles
 * and a few in-memory caches, and does the work that must happen once at start.
 */
public class App extends Application {

    /** How much of the app is in the foreground: none, a popup only, or the full app. */
    public enum AppMode {
        MODE_NONE(0), MODE_LIGHT(1), MODE_FULL(2);

        private final int value;

        AppMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TrackerName {
        APP_TRACKER
    }

    /** Host ID 4 is the custom host whose URLs DomainSelector stores. */
    public static final int HOST_CUSTOM = 4;
    private static final int HOST_DEFAULT = 1;

    /**
     * Hosts 1 to 3 in the order of R.array.available_hostnames: base, avatar, call log, branding,
     * name search and auth URLs.
     */
    private static final String[][] HOSTS = {
            {"https://api.norlenia.example", "https://avatar.norlenia.example",
                    "https://calllog.norlenia.example", "https://branding.norlenia.example/logo",
                    "https://search.norlenia.example", "https://auth.norlenia.example"},
            {"https://staging-api.norlenia.example", "https://staging-avatar.norlenia.example",
                    "https://staging-calllog.norlenia.example", "https://staging-branding.norlenia.example/logo",
                    "https://staging-search.norlenia.example", "https://staging-auth.norlenia.example"},
            {"https://dev-api.norlenia.example", "https://dev-avatar.norlenia.example",
                    "https://dev-calllog.norlenia.example", "https://dev-branding.norlenia.example/logo",
                    "https://dev-search.norlenia.example", "https://dev-auth.norlenia.example"}};

    private static App instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    private HashMap<String, UserSocialProfile> friendListData;
    private AppMode applicationMode = AppMode.MODE_NONE;
    private FirebaseAnalytics analytics;
    private String userAgent;

    private int hostID;
    private String baseUrl;
    private String avatarUrl;
    private String callLogUrl;
    private String brandingUrl;
    private String nameSearchUrl;
    private String authBaseUrl;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // an absent host reads -1
        setHostID(AppPreferences.getInt("sp_app_host"));
        FacebookSdk.sdkInitialize(getApplicationContext());
        UserDataController.getInstance().initiateUser();
        new RegistrationAlarmReceiver().registerAlarmForRegisterationNotification();
        // each hoodle reminder alarm is set for one day only, so today's are set again at start
        new HoodleReminderAlarmService().registerNotification();
        // a registered user's hoodle card, as often as the hoodle notification setting allows
        if (HellowPreferences.getInt("app_state") == 3) {
            new HoodleNotificationManager().showNotification();
            sendStat(StatLoggerRequest.STAT_LOG_TYPE_ACTIVEUSER);
        }
        new UpgradeBannerNotification().showNotificationOnUpgrade();
        // the ads configuration cached by the last fetch, for the screens' ad slots
        GoogleAdsController.getInstance().loadAdsData();
        // a copied phone number is looked up and shown in the contact popup
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(
                new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        lookUpCopiedNumber();
                    }
                });
    }

    /**
     * For a registered user with "more_auto_search" on: a copied phone number, other than the
     * app's own copy (labelled with the package name), is searched as the search screen searches
     * a number, and a contact found with a name opens AutoSearchDialog.
     */
    private void lookUpCopiedNumber() {
        ClipDescription clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClipDescription();
        String number = Utilities.getDataFromClipBoard(this);
        if (!User.getInstance().isRegistered() || !AppPreferences.getBoolean("more_auto_search", true)
                || clip == null || getPackageName().equals(clip.getLabel()) || !Utilities.isValidNumber(number, null)) {
            return;
        }
        RequestController.getInstance().request(new RequestParam(new RequestParam.Builder(
                Utilities.getNormalizedNumber(number, null), RequestParam.REQUEST_DETAIL_PB_DB_NWK, new RequestListener<ContactModel>() {
            // the saved detail and then the server's may both answer: one popup
            private boolean shown;

            @Override
            public void onRequestComplete(Object data) {
                if (!shown && data instanceof ContactModel && ((ContactModel) data).isNameAvailable()) {
                    shown = true;
                    startActivity(new Intent(App.this, AutoSearchDialog.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("contact", (ContactModel) data));
                }
            }

            @Override
            public void onResponseError(Object error) {
                Logger.info("copied number not found: " + error);
            }
        })));
    }

    /** Called once the profile is registered with the server: logs the install. */
    public void onUserRegistered() {
        sendStat(StatLoggerRequest.STAT_LOG_TYPE_INSTALL);
    }

    /** Logs a stat of the given StatLoggerRequest type (install, or active user at each start). */
    private void sendStat(final int statType) {
        RequestController.getInstance().sendStat(new RequestListener<Object>() {
            @Override
            public void onRequestComplete(Object responseObject) {
                Logger.info("stat " + statType + " logged");
            }

            @Override
            public void onResponseError(Object responseObject) {
                Logger.error("stat " + statType + " not logged: " + responseObject);
            }
        }, new HashMap<String, String>(), statType);
    }

    public void showToast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    /** As Activity.runOnUiThread: runs at once on the main thread, else posts to it. */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public int getHostID() {
        return hostID;
    }

    /** Selects the host; an unknown ID (-1 when none is stored) selects the default host. */
    public void setHostID(int hostID) {
        if (hostID == HOST_CUSTOM) {
            this.hostID = hostID;
            baseUrl = AppPreferences.getString("sp_host_custom_base");
            avatarUrl = AppPreferences.getString("sp_host_custom_avatar");
            callLogUrl = AppPreferences.getString("sp_host_custom_call_log");
            brandingUrl = AppPreferences.getString("sp_host_custom_branding");
            nameSearchUrl = AppPreferences.getString("sp_host_custom_name_search");
            authBaseUrl = baseUrl;
            return;
        }
        this.hostID = (hostID >= 1 && hostID <= HOSTS.length) ? hostID : HOST_DEFAULT;
        String[] urls = HOSTS[this.hostID - 1];
        baseUrl = urls[0];
        avatarUrl = urls[1];
        callLogUrl = urls[2];
        brandingUrl = urls[3];
        nameSearchUrl = urls[4];
        authBaseUrl = urls[5];
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCallLogUrl() {
        return callLogUrl;
    }

    public String getBrandingUrl() {
        return brandingUrl;
    }

    public String getNameSearchUrl() {
        return nameSearchUrl;
    }

    public String getAuthBaseUrl() {
        return authBaseUrl;
    }

    public String getUserAgent() {
        if (userAgent == null) {
            String version = "0";
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("App version not found", e);
            }
            userAgent = "Norlenia/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return userAgent;
    }

    public String getDeviceUniqueId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public AppMode getApplicationMode() {
        return applicationMode;
    }

    public void setApplicationMode(AppMode applicationMode) {
        this.applicationMode = applicationMode;
    }

    public synchronized FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    public synchronized Tracker getTracker(TrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(trackerName.name());
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }

    public HashMap<String, UserSocialProfile> getfriendListData() {
        return friendListData;
    }

    public void setfriendListData(HashMap<String, UserSocialProfile> friendListData) {
        this.friendListData = friendListData;
    }
}
