/*
 * Singleton that follows phone state changes and decides, for each call, whether to end it or show
 * the app's call screen. setState turns state strings into a small CallState machine. A ringing
 * event checks the number against the block list and the unknown-caller setting, then either ends
 * the call or starts CallReceiverService on the main thread. Idle and answered events stop that
 * service and restore the saved ringer and speaker settings. After a non-blocked idle, a popup
 * broadcast is scheduled. For a blocked call, the presenter listens once for a call log change and
 * stores the new log row id as a blocked call.
 */
package com.norlenia.controller.call;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlenia.App;
import com.norlenia.android.receivers.LaunchPopupReceiver;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.logger.Logger;
import com.norlenia.notification.BaseHolaaNotification;
import com.norlenia.notification.BlockCallNotification;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallPresenter implements
        DataChangeObserver.CallsChangedListener
{
    private static CallPresenter sCallPresenter;

    private CallState callState = CallState.NONE;
    private String mPhoneNumber;
    private Intent mCallReceiverIntent;
    /**
     * Static and refreshed by every getInstance call, so the private methods that read it depend
     * on getInstance having been called first.
     */
    private static Context context;
    /**
     * Only callReceived sets this, so it keeps the result of the most recent incoming call until
     * the next one; it stays null before any incoming call.
     */
    public BlockOrUnblockContactDataController.PhoneNumberState blockState;

    public static synchronized CallPresenter getInstance() {

        if (sCallPresenter == null) {
            sCallPresenter = new CallPresenter();
        }

        context = App.getInstance().getApplicationContext();
        return sCallPresenter;
    }

    private void callReceived(String phoneNo) {
        Logger.info("callReceived: callReceived: " + phoneNo);
        // Registered for each incoming call; onCallsDataChanged removes it after the first change,
        // so the later call log update can be matched to this call.
        DataChangeObserver.getInstance().addCallsListener(this);
        blockState = checkIsCallTobeBlocked(phoneNo);
        switch (blockState) {
            case BLOCKED:
                // A blocked call resets the state to NONE rather than staying RINGING. States
                // other than BLOCKED or NONE neither end the call nor show UI.
                callState = CallState.NONE;
                processEndCall(context,phoneNo);
                break;
            case NONE:
                showUiForCalls(phoneNo, true);
                break;
            default:
                break;
        }
    }

    private BlockOrUnblockContactDataController.PhoneNumberState checkIsCallTobeBlocked(String phoneNo) {

        BlockOrUnblockContactDataController blockContactDataController = new BlockOrUnblockContactDataController();
        BlockOrUnblockContactDataController.PhoneNumberState state =
                blockContactDataController.isNumberBlocked(phoneNo, true);

        // An explicit block wins. A NONE result becomes BLOCKED only when "block unknown calls" is
        // on and the number is not in the phonebook, for example an unsaved number with the
        // setting on. Other states are returned unchanged.
        switch (state) {
            case BLOCKED:
                break;
            case NONE:
                if (AppPreferences.getBoolean("sp_settings_block_unknown_calls")) {
                    PhonebookQueryHandler phonebookQueryHandler = PhonebookQueryHandler.newInstanceSync();
                    if (!phonebookQueryHandler.isPhonebookContact(phoneNo)) {
                        state = BlockOrUnblockContactDataController.PhoneNumberState.BLOCKED;
                    }
                }
                break;
            default:
                break;
        }

        return state;
    }

    public void processEndCall(Context context, String phoneNo){
        endCall(context, phoneNo);
    }

    private void showUiForCalls(String phoneNo, boolean isIncomingCall) {

        // Stops any call screen still running from an earlier call before a new one may be
        // started.
        attemptFinishActivity();

        boolean isShowUnknowCallScreen = AppPreferences.getBoolean(
                "more_show_call_screen_unknown", true);

        // Phonebook lookup only when the screen is limited to unknown callers
        if (!isShowUnknowCallScreen
                || !PhonebookQueryHandler.newInstanceSync().isPhonebookContact(phoneNo)) {
            // With the preference at its default of true, only numbers not in the phonebook get
            // the screen; with it false, every call does and the lookup is skipped by
            // short-circuit.
            startActivity(phoneNo, isIncomingCall);
        }

        // Recorded whether or not the screen was started.
        recordCallEvents();
    }


    private void recordCallEvents() {

        FirebaseAnalytics mFirebaseAnalytics = App.getInstance().getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("action", "actions_call");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        App.getInstance().getTracker(
                App.TrackerName.APP_TRACKER);
    }

    private void trackBlockedCalls() {

    }

    private void startActivity(final String phoneNo, final boolean isIncoming) {

        Logger.info("startActivity: startActivity: " + phoneNo + "::isIncoming:" + isIncoming);
        final long callTime = System.currentTimeMillis();
        Logger.debug("Holaa timestamp", "callTime :" + callTime);
        Handler handler = new Handler(Looper.getMainLooper());
        // Work is posted to the main looper. Audio settings are saved before the service starts so
        // restoreAudioMode can put them back. A non-null mCallReceiverIntent is what marks the
        // screen as shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveAudioMode();
                Context context = App.getInstance().getApplicationContext();
                mCallReceiverIntent = new Intent(context, CallReceiverService.class);
                mCallReceiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCallReceiverIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("incoming_number", phoneNo);
                bundle.putBoolean("call_type", isIncoming);
                mCallReceiverIntent.putExtras(bundle);
                context.startService(mCallReceiverIntent);
            }
        });
    }

    public void attemptFinishActivity() {

        // Handler() binds to the calling thread's looper, so the caller must be on a thread with a
        // Looper. The visibility check runs when the posted task executes, not at call time.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                boolean isCallScreenVisible = (mCallReceiverIntent != null);
                Logger.info("Hide call UI: "+isCallScreenVisible);

                // Audio is restored only when a screen was started, pairing it with the save in
                // startActivity; the intent is cleared so a second call does nothing.
                if (isCallScreenVisible) {
                    restoreAudioMode();
                    context.stopService(mCallReceiverIntent);
                    mCallReceiverIntent = null;
                }
            }
        });
    }

    public void setState(String State, String phoneNo) {
        Logger.info("setState: state: " + State + " ::phoneNo: "+phoneNo);

        // Branch order matters. An incoming call goes RINGING, then OFFHOOK (answered, screen
        // hidden, NONE), then IDLE. An outgoing call goes "outgoing" (OUTGOING, number kept), then
        // OFFHOOK (OUTGOING_RINGING, screen shown), then IDLE. A repeated RINGING while already
        // RINGING is ignored.
        if (State.equalsIgnoreCase("outgoing") && phoneNo!= null) {
            callState = CallState.OUTGOING;
            mPhoneNumber = phoneNo;
        } else if ((callState != CallState.RINGING)
                && (State.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) && phoneNo != null)) {
            callState = CallState.RINGING;
            callReceived(phoneNo);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(State)) {
            callState = CallState.NONE;
            attemptFinishActivity();

            boolean isBlocked = false;
            if (blockState != null) {
                isBlocked = (blockState == BlockOrUnblockContactDataController.PhoneNumberState.BLOCKED);
            }

            // Only blocked calls skip the popup. The one-shot broadcast fires 3000 ms of elapsed
            // time after idle, waking the device if needed, and reuses request code 0 for every
            // call.
            if (!isBlocked) {
                Intent intent = new Intent(App.getInstance().getApplicationContext(),
                        LaunchPopupReceiver.class);
                intent.setAction("com.norlenia.action.launchpopup");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) App.getInstance().getApplicationContext().
                        getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000,
                        pendingIntent);
            }
        } else if ((TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(State))
                && (callState == CallState.RINGING)) {
            callState = CallState.NONE;
            attemptFinishActivity();
        } else if ((callState != CallState.OUTGOING_RINGING)
                && (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(State))
                && (callState == CallState.OUTGOING) && (mPhoneNumber != null)) {
            callState = CallState.OUTGOING_RINGING;
            showUiForCalls(mPhoneNumber, false);
        }
    }

    public enum CallState {
        NONE,
        RINGING,
        OUTGOING,
        OUTGOING_RINGING
    }

    /**
     * Ends the call through the hidden getITelephony method, reached by reflection, or through
     * TelecomManager.endCall() where ITelephony has no endCall or no service. Any other reflection,
     * permission or remote failure is printed and swallowed, and then the notification and social
     * post are skipped.
     */
    private void endCall(Context context, String phoneNumber) {

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Class classTelephonyManager;
        try {
            classTelephonyManager = Class.forName("android.telephony.TelephonyManager");

            Method getITelephony = classTelephonyManager
                    .getDeclaredMethod("getITelephony");

            getITelephony.setAccessible(true);
            ITelephony iTelephony = (ITelephony) getITelephony.invoke(telephonyManager);
            // android-all 15 has no endCall(), so it is looked up at run time.
            try {
                ITelephony.class.getMethod("endCall").invoke(iTelephony);
            } catch (NoSuchMethodException | NullPointerException e) {
                // The public call (API 28, permission ANSWER_PHONE_CALLS) where that route is gone.
                ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            }

            // Reached only when no exception escaped the end-call attempt.
            if (blockState == BlockOrUnblockContactDataController.PhoneNumberState.BLOCKED) {
                showNotificationForBlockedCall(context, phoneNumber);

                if (Utilities.isFbPostEnabled()) {
                    new SocialPostMechanism(context)
                            .sendFBPost((byte) 8);
                }

                trackBlockedCalls();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes the factory returns a BlockCallNotification for APP_NOTIFICATION_ID, otherwise the
     * cast throws ClassCastException.
     */
    private void showNotificationForBlockedCall(Context context, String phoneNumber) {
        NotificationFactory factory = new NotificationFactory();
        BaseHolaaNotification notification = factory.getNotification(NotificationFactory.APP_NOTIFICATION_ID);
        ((BlockCallNotification)notification).setPhoneNo(phoneNumber);
        notification.showNotification();
    }

    private void addBlockCallIdToAppDB() {

        CallLogQueryHandler callLogQueryHandler = CallLogQueryHandler.newInstanceSync();
        long rowID;

        // Takes the newest call log row as the blocked call's entry. In full app mode the id also
        // goes to DetailController, and it is always stored through BlockCallIdsDaoImpl. The
        // cursor is closed whether or not it had a row.
        Cursor data = callLogQueryHandler.fetchLastCall();
        if (data != null && data.moveToFirst()) {
            int _id_index = data.getColumnIndex("_id");
            rowID = data.getLong(_id_index);
            data.close();


            if (App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL) {
                DetailController.getInstance().addCallIdToBlockedCalls(rowID);
            }

            BlockCallIdsDaoImpl blockCallIdsDao = new BlockCallIdsDaoImpl();
            blockCallIdsDao.insert(rowID);
        } else if (data != null) {
            data.close();
        }
    }

    @Override
    public void onCallsDataChanged() {

        // Runs on the first call data change after callReceived. The block state is read at that
        // moment, and the listener is then removed so later changes are not treated as this call.
        if (blockState == BlockOrUnblockContactDataController.PhoneNumberState.BLOCKED) {
            addBlockCallIdToAppDB();
        }

        DataChangeObserver.getInstance().removeCallsListener(this);
    }

    private void saveAudioMode() {

        AudioManager audioManager = (AudioManager) App.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        boolean isSpeakerPhoneEnabled = audioManager.isSpeakerphoneOn();

        // Saved under fixed preference keys that restoreAudioMode reads back.
        AppPreferences.putInt("ringer_mode", ringerMode);
        AppPreferences.putBoolean("speaker_mode", isSpeakerPhoneEnabled);
    }

    private void restoreAudioMode() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {
                // A non-zero zen_mode (Do Not Disturb active) skips restoring the ringer and
                // speaker. If the setting is missing, the error is printed and the restore goes
                // ahead.
                int zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                if (zenMode != 0) {
                    return;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        }

            // Falls back to normal ringer mode and speaker off when nothing was saved.
            int ringerMode = AppPreferences.getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL);
            boolean isSpeakerModeEnabled = AppPreferences.getBoolean("speaker_mode", false);

            AudioManager audioManager = (AudioManager) App.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);


            audioManager.setRingerMode(ringerMode);
            audioManager.setSpeakerphoneOn(isSpeakerModeEnabled);
        }

    }
