package com.norlenia.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.AppPreferences;

/**
 * This is BroadcastReceiver class
 * <p/>
 * Here the alarm for the default Facebook story is scheduled and the story posted when it fires.
 * SocialPostMechanism cancels and registers the alarm again after every successful post, so the
 * default story goes out only after three days without one.
 */
public class FbPostDefaultAlarmService extends BroadcastReceiver {

    private static final String ACTION_SHOW_DEFAULT_FB_POST = "com.norlenia.action.show_deafult_fb_post";

    /**
     * Three days, from now and then again after each firing, so a post that could not be sent is
     * tried again later.
     */
    private static final long DEFAULT_FB_POST_INTERVAL = 3 * AlarmManager.INTERVAL_DAY;

    public void registerAlarmForDefaultFBPost () {

        AlarmManager alarmManager = (AlarmManager) App.getInstance().getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DEFAULT_FB_POST_INTERVAL,
                DEFAULT_FB_POST_INTERVAL, getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The pending intent is cancelled as well, so the FLAG_NO_CREATE check in SocialAccountsScreen
     * sees the alarm as down afterwards.
     */
    public void cancelAlarmForDefaultFBPost () {

        PendingIntent pendingIntent = getPendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) App.getInstance().getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Request code 0 and an intent with the action only, no component: SocialAccountsScreen looks
     * the alarm up with exactly that intent, so the receiver is reached through its intent filter.
     */
    private PendingIntent getPendingIntent ( int flags ) {

        Intent intent = new Intent(ACTION_SHOW_DEFAULT_FB_POST);
        return PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), 0, intent, flags);
    }

    /**
     * Posts the two default stories in turn: 10 after a 9 was posted, otherwise 9.
     * SocialPostMechanism stores 9 in "last_default_fb_post_type" and clears it after 10.
     */
    @Override
    public void onReceive ( Context context, Intent intent ) {

        Logger.info(FbPostDefaultAlarmService.class.getSimpleName() + " onReceive");
        if (intent == null || intent.getAction() == null) {
            return;
        } else if (intent.getAction().equals(ACTION_SHOW_DEFAULT_FB_POST)) {
            byte postType = AppPreferences.getInt("last_default_fb_post_type", -1) == 9 ? (byte) 10 : (byte) 9;
            // The post runs on after onReceive returns, so it gets the application context.
            new SocialPostMechanism(context.getApplicationContext()).sendFBPost(postType);
        }
    }
}
