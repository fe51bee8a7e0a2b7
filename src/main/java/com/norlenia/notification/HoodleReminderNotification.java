/*
 * Reminds the user to call a recommended contact. setRecommendationModel must run first;
 * showNotification normalizes the number with the user's country code, looks up the contact
 * through a chain that tries the phone book and then the app database, and posts the reminder from
 * the listener whether or not a contact is found. Its call and view-profile buttons broadcast to
 * NotificationActionReceiver, which routes them to a new instance's handleAction; that instance
 * has no model, so everything it needs travels in the intent extras.
 */
package com.norlenia.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.processor.HolaaDBProcessor;
import com.norlenia.controller.processor.PhonebookProcessor;
import com.norlenia.model.ContactModel;
import com.norlenia.model.RecommendationModel;
import com.norlenia.model.User;
import com.norlenia.request.ContactDetailRequest;
import com.norlenia.request.RequestListener;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

public class HoodleReminderNotification extends BaseHolaaNotification {

    /**
     * The application context, taken once at construction.
     */
    private Context mContext;

    private RecommendationModel mRecommendationModel;

    public HoodleReminderNotification() {
        this.notificationType = NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID;
        mContext = App.getInstance().getApplicationContext();
    }

    @Override
    public void handleAction(String action, Intent intent) {
        // Cancels id 4 before acting, so the reminder disappears whichever button was pressed.
        cancelNotification();
        Context context = App.getInstance().getApplicationContext();
        // Without an intent, an action or a number nothing is started, but the system dialogs are
        // still closed below.
        if (intent != null && !Utilities.isEmpty(action)) {
            String phoneNumber = intent.getStringExtra("number");

            if (!Utilities.isEmpty(phoneNumber)) {
                if (action.equalsIgnoreCase("com.norlenia.action.MAKE_CALL")) {
                    Intent callIntent = IntentFactory.getMakeCallIntent(phoneNumber);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } else if (action.equalsIgnoreCase("com.norlenia.action.VIEW_PROFILE\u2202")) {
                    Intent contactCardIntent = IntentFactory.getContactCardIntent(mContext);
                    contactCardIntent.putExtra("number", phoneNumber);
                    // The phone-book flag and the name come from extras set in addNotification; a
                    // missing flag defaults to false.
                    contactCardIntent.putExtra("isPhoneBookContact",
                            intent.getBooleanExtra("isPhoneBookContact", false));
                    String name = intent.getStringExtra("name");
                    contactCardIntent.putExtra("name", name);
                    contactCardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(contactCardIntent);
                }
            }
        }

        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the screen just started
        // is visible.
        Intent closeNotificationIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeNotificationIntent);
    }

    @Override
    public void showNotification() {
        // With no model there is no number to look up, so nothing is posted.
        if (mRecommendationModel == null) {
            return;
        }

        // This normalized form is what the processors look up and what goes into the
        // notification's extras.
        final String phoneNumber = Utilities.getNormalizedNumber(mRecommendationModel.getPhoneNumber(),
                User.getInstance().getCountryCode());

        IRequestChain processorChain = new PhonebookProcessor(phoneNumber,
                new PhonebookProcessor.PhoneBDBDetailReader());
        // PhonebookProcessor heads the chain and HolaaDBProcessor is set as its next step.
        processorChain.setNext(new HolaaDBProcessor(phoneNumber, new HolaaDBProcessor.HolaaDBDetailReader()));

        RequestListener<ContactModel> listener = new RequestListener<ContactModel>() {
            @Override
            public void onRequestComplete(Object result) {

                if (result != null && result instanceof ContactModel) {
                    ContactModel contactModel = (ContactModel) result;
                    String displayName = contactModel.getDisplayName();
                    // An empty display name becomes null so addNotification falls back to showing
                    // the number.
                    if (Utilities.isEmpty(displayName)) {
                        displayName = null;
                    }

                    addNotification(displayName, phoneNumber, contactModel.isPhoneBookContact());
                } else {
                    addNotification(null, phoneNumber, false);
                }
            }

            @Override
            public void onResponseError(Object error) {
                addNotification(null, phoneNumber, false);
            }
        };

        // The request gets the model's original number, while the processors and the listener use
        // the normalized one.
        new ContactDetailRequest(mRecommendationModel.getPhoneNumber(), listener, processorChain).execute();
    }

    /**
     * Builds three PendingIntents with distinct request codes, notificationType plus 15, 16 and 17
     * (19, 20 and 21 for id 4), so the view button and the content tap stay separate even though
     * they wrap the same intent.
     */
    private void addNotification(String displayName, String phoneNumber, boolean isPhoneBookContact) {
        Intent viewContactIntent = new Intent(mContext, NotificationActionReceiver.class);
        viewContactIntent.putExtra("notification_type_id", notificationType);
        viewContactIntent.putExtra("number", phoneNumber);
        viewContactIntent.putExtra("name", displayName);
        viewContactIntent.putExtra("isPhoneBookContact", isPhoneBookContact);
        viewContactIntent.setAction("com.norlenia.action.VIEW_PROFILE\u2202");
        viewContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent viewContactPI = PendingIntent.getBroadcast(mContext, notificationType + 15, viewContactIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Wraps the same intent as the view button, so tapping the notification body also opens
        // the contact card.
        PendingIntent contentPi = PendingIntent.getBroadcast(mContext, notificationType + 17, viewContactIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent callIntent = new Intent(mContext, NotificationActionReceiver.class);
        callIntent.putExtra("notification_type_id", notificationType);
        callIntent.putExtra("number", phoneNumber);
        callIntent.setAction("com.norlenia.action.MAKE_CALL");
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.putExtra("content://media", phoneNumber);
        PendingIntent callPI = PendingIntent.getBroadcast(mContext, notificationType + 16, callIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.hoodle_reminder_text))
                .setContentText(mContext.getString(R.string.hoodle_reminder_desc, Utilities.isEmpty(displayName) ? phoneNumber
                        : displayName)).setSmallIcon(R.drawable.notification_icon)
                .setColor(mContext.getResources().getColor(R.color.primary))
                .setTicker(mContext.getString(R.string.app_name)).setAutoCancel(true);

        builder.addAction(R.drawable.call_notification_icon, mContext.getString(R.string.popup_list_call), callPI);
        builder.addAction(R.drawable.profile_notification_icon, mContext.getString(R.string.view_contact_card),
                viewContactPI);
        // Only the default sound is applied; setAutoCancel above removes the reminder when it is
        // tapped.
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(contentPi);

        // Issue a notification
        addToNotificationTray(notificationType, builder.build());
    }

    public void setRecommendationModel(RecommendationModel recommendationModel) {
        mRecommendationModel = recommendationModel;
    }

}
