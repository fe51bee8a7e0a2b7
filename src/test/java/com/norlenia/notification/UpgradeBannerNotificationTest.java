package com.norlenia.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.registration.GenderSelectScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeBannerNotificationTest {

    @Test
    public void theFirstStartAfterAnUpdateShowsTheBannerOfWhatTheOldVersionLacked() throws Exception {
        App app = App.getInstance();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The start before the update stored 5.7.0, which had name search but not the gender.
        assertEquals(10, AppPreferences.getInt("sp_last_run_app_version", -1));
        AppPreferences.putInt("sp_last_run_app_version", 570);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "6.1.5";

        app.onCreate();

        Notification banner = shadowOf(notifications).getNotification(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_update_banner_title_580),
                shadowOf(banner).getContentTitle().toString());
        Intent[] stack = shadowOf(banner.contentIntent).getSavedIntents();
        Intent opens = stack[stack.length - 1];
        assertEquals(GenderSelectScreen.class.getName(), opens.getComponent().getClassName());
        assertEquals(615, AppPreferences.getInt("sp_last_run_app_version", -1));

        // Later starts of the same version show nothing.
        notifications.cancelAll();
        app.onCreate();
        assertNull(shadowOf(notifications).getNotification(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID));
    }
}
