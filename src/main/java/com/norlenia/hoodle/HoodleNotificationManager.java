package com.norlenia.hoodle;

import android.content.Context;
import android.content.Intent;

import com.norlenia.App;
import com.norlenia.hoodle.notification.Hoodle;
import com.norlenia.notification.BaseHolaaNotification;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.IntentFactory;

import java.util.List;

/**
 * showHoodleNotification posts one hoodle card per call. It steps round
 * HoodleFactory.HoddlePriortyList and stores its position in preferences, so the rotation carries
 * over between calls.
 */
public class HoodleNotificationManager extends BaseHolaaNotification{

    public static final int SHOW_HOODLE_DEFAULT = 1 ;
    public static final int SHOW_HOODLE_WEEKLY = 2;
    public static final int SHOW_HOODLE_TURN_OFF = 3;
    public static final int SHOW_HOODLE_DAILY = 4;

    public HoodleNotificationManager() {
        notificationType = NotificationFactory.APP_HOODLE_NOTIFICATION_ID;
    }

    public void showHoodleNotification(){

        // get rotation of hoodle card notification ...
        int lastHoodleSequenceIndex = getLastShowedHoodleIndex();

        List<Byte> removedHoodles = HoodleManager.getInstance().getRemovedHoodleList();

        getHoodleNotificatioToShow(lastHoodleSequenceIndex,removedHoodles);

    }

    /**
     * get next notification to show
     *
     */
    private void getHoodleNotificatioToShow(int lastHoodleSequenceIndex,List<Byte> removedHoodles){

        // When every available hoodle has been removed, nothing is posted and the stored index
        // stays unchanged.
        if(removedHoodles.size() == HoodleFactory.AvailableHoodleList.length){
            return ;
        }

        // get index of next hoodle to show.
        int hoodleToShowIndex = getNextHoodleToShow(lastHoodleSequenceIndex);

        // get next hoodle...
        byte hoodleType = HoodleFactory.HoddlePriortyList[hoodleToShowIndex];

        // if hoodle removed then get next hoodle...
        if( removedHoodles != null && removedHoodles.size() > 0 && removedHoodles.contains(hoodleType)){

            // Recurse from this index so the removed type is skipped without being saved as the
            // last one shown.
            getHoodleNotificatioToShow(hoodleToShowIndex,removedHoodles);

            // else show notification of hoodle ...
        } else {


            Hoodle hoodle = HoodleFactory.createHoodle(hoodleType);

            // A card with no notification is skipped, except the default hoodle, which is posted
            // anyway.
            if(hoodle.getHoodleNotification() != null || hoodle.isDefaultHoodle()){

                // Saved before posting so the next call resumes after this entry.
                AppPreferences.putInt("sp_last_hoodle_priority_index",hoodleToShowIndex);

                addToNotificationTray(NotificationFactory.APP_HOODLE_NOTIFICATION_ID,hoodle.getHoodleNotification());
            } else {
                getHoodleNotificatioToShow(hoodleToShowIndex,removedHoodles);
            }
        }

    }

    /**
     * get last index of hoodle priority list.
     *
     */

    private int getLastShowedHoodleIndex(){
        // With nothing stored, the first call starts at index 2, or at 0 if the list has two
        // entries or fewer.
        return AppPreferences.getInt("sp_last_hoodle_priority_index",1);
    }

    /**
     * get index of next hoodle to show
     *
     */
    private int getNextHoodleToShow(int lastIndex){

        int hoodleIndex = -1;

        if(HoodleFactory.HoddlePriortyList != null && HoodleFactory.HoddlePriortyList.length > 0){

            hoodleIndex = ++lastIndex;

            // Wraps to the start. For example, last index 3 on a list of 4 gives 0. Returns -1
            // when the list is null or empty.
            if(hoodleIndex >= HoodleFactory.HoddlePriortyList.length){
                hoodleIndex = 0;
            }
        }

        return hoodleIndex;
    }

    @Override
    public void handleAction(String action, Intent intent) {

        this.cancelNotification();

        Context context = App.getInstance().getApplicationContext();

        if(action.equalsIgnoreCase("com.norlenia.action.CHANGE_HOODLE_NOTIFICATION_SETTING")){
            Intent openSettingsIntent = IntentFactory.getSettingsScreenIntent(context,true);
            context.startActivity(openSettingsIntent);
        }
        /**
         * send intent to close system dialogs
         */
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Collapses the notification shade after any action.
        context.sendBroadcast(closeDialog);
    }

    /**
     * Posts the next card only as often as the settings frequency (sp_hoodle_notification) allows:
     * daily once a day, weekly and default once a week, off never. The time of the last post is
     * kept in "sp_last_hoodle_notification_time".
     */
    @Override
    public void showNotification() {
        int frequency = AppPreferences.getInt("sp_hoodle_notification", SHOW_HOODLE_DEFAULT);
        long interval = (frequency == SHOW_HOODLE_DAILY ? 1 : 7) * 86400000L;
        long lastShown = AppPreferences.getLong("sp_last_hoodle_notification_time");
        if (frequency != SHOW_HOODLE_TURN_OFF && System.currentTimeMillis() - lastShown >= interval) {
            AppPreferences.putLong("sp_last_hoodle_notification_time", System.currentTimeMillis());
            showHoodleNotification();
        }
    }
}
