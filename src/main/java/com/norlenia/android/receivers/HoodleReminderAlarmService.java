/*
 * Schedules one-shot wake-up alarms for reminder recommendations and shows a notification when an
 * alarm fires. registerNotification sets an alarm for today at the hour and minute of the
 * recommendation's call time, but only if today is one of its reminder days and that time has not
 * yet passed. Each alarm is a broadcast PendingIntent back to this receiver, keyed by the
 * recommendation id, so cancelNotification can rebuild the same intent to remove it. When the
 * alarm arrives, the recommendation is reloaded and shown unless a connected call with its number
 * appears in the last hour.
 */
package com.norlenia.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.RecommendationModel;
import com.norlenia.notification.BaseHolaaNotification;
import com.norlenia.notification.HoodleReminderNotification;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;

import java.util.Calendar;
import java.util.List;

/**
 * This is BroadcastReceiver class
 * <p/>
 * Here hoodle reminder alarms are scheduled and their notifications shown
 */
public class HoodleReminderAlarmService extends BroadcastReceiver {

    public void registerNotification ( RecommendationModel recommendationModel ) {

        Calendar timeToTriggerCal = Calendar.getInstance();
        timeToTriggerCal.setTimeInMillis(recommendationModel.getCallTime());
        // Only the hour and minute of the stored call time are kept; its date is discarded.
        int hour = timeToTriggerCal.get(Calendar.HOUR_OF_DAY);//Set here notification trigger time
        int minute = timeToTriggerCal.get(Calendar.MINUTE);//Set here notification trigger time

        Calendar currentCal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 to 6 and indexes getReminderDays with
        // Sunday first. For example, a Wednesday (4) reads index 3.
        int day = currentCal.get(Calendar.DAY_OF_WEEK) - 1;
        // current time of day in minutes
        long currentTimeInMillis = (currentCal.get(Calendar.HOUR_OF_DAY) * 60) + currentCal.get(Calendar
                .MINUTE);

        //Set notification trigger for today, only if the reminder time has not passed yet today
        if (recommendationModel.getReminderDays()[day] && (currentTimeInMillis < (hour * 60) + minute)) {
            // Both sides of the check are minutes since midnight. At 14:30 the current value is
            // 870, so a 15:00 reminder (900) is scheduled for today, while a 09:00 one (540) is
            // skipped. Only hour, minute and second are overwritten here, so cal keeps today's
            // date.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            long timeInMillis = cal.getTimeInMillis();

            AlarmManager alarmManager = (AlarmManager) App.getInstance().getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            // set is one-shot, so nothing here schedules the next reminder day. Because a
            // PendingIntent equal to an earlier one replaces it, registering the same id twice
            // leaves a single alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, getPendingIntent(recommendationModel));
        }
    }

    public void cancelNotification ( RecommendationModel recommendationModel ) {

        AlarmManager alarmManager = (AlarmManager) App.getInstance().getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(recommendationModel));
    }

    /**
     * The request code is the recommendation id, and FLAG_UPDATE_CURRENT refreshes the extras.
     * This means the intent rebuilt for cancelling matches the one scheduled for the same id.
     */
    private PendingIntent getPendingIntent ( RecommendationModel recommendationModel ) {

        Intent intent = new Intent(App.getInstance().getApplicationContext(), HoodleReminderAlarmService.class);
        intent.setAction("com.norlenia.action.show_hoodle_reminder_notification");
        intent.putExtra("hoodle_reminder_id", recommendationModel.getRecommendationId());

        return PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), recommendationModel
                .getRecommendationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs the per-recommendation checks above for every item returned by
     * fetchRecommendationList(true). Each item is scheduled only for today.
     */
    public void registerNotification () {

        RecommendationDaoImpl dao = new RecommendationDaoImpl();
        List<RecommendationModel> arrayList = dao.fetchRecommendationList(true);
        for (RecommendationModel recommendationModel : arrayList) {
            registerNotification(recommendationModel);
        }
    }

    @Override
    public void onReceive ( final Context context, Intent intent ) {

        Logger.info(HoodleReminderAlarmService.class.getSimpleName() + " onReceive");
        if (intent == null || intent.getAction() == null) {
            return;
        } else if (intent.getAction().equals("com.norlenia.action.show_hoodle_reminder_notification")) {
            // A missing extra falls back to -1, which is still looked up. If fetch returns null,
            // no notification is shown.
            int notificationId = intent.getIntExtra("hoodle_reminder_id", -1);

            RecommendationDaoImpl dao = new RecommendationDaoImpl();
            RecommendationModel recommendationModel = dao.fetch(String.valueOf(notificationId));
            if (recommendationModel != null && canShowNotification(recommendationModel)) {
                // The factory result is cast to HoodleReminderNotification so the recommendation
                // can be attached before showNotification renders it.
                BaseHolaaNotification notification = new NotificationFactory().getNotification(NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID);
                ((HoodleReminderNotification) notification).setRecommendationModel(recommendationModel);
                notification.showNotification();
            }
        }
    }

    /**
     * Recommendation wont be shown if a call with this number has been connected in last 1 hour
     */
    private boolean canShowNotification ( RecommendationModel recommendationModel ) {

        long endTime = System.currentTimeMillis();
        // The window is 60 * 60 * 1000 = 3,600,000 ms back from now, covering calls of every type
        // to or from the recommendation's number.
        long startTime = endTime - (60 * 60 * 1000);
        String number = recommendationModel.getPhoneNumber();
        Cursor cursor = CallLogQueryHandler.newInstanceSync().fetchCalls(CallLogQuery.CALL_TYPE_ALL, number, startTime,
                endTime);
        boolean showRecommendationCard = true;
        if (cursor != null) {
            // Any row with a duration above zero counts as a connected call and suppresses the
            // reminder. With no rows, or a null cursor, the reminder is shown.
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex("duration")) > 0) {
                    showRecommendationCard = false;
                    break;
                }
            }
            cursor.close();
        }
        return showRecommendationCard;
    }
}
