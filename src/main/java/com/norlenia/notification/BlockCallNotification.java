/*
 * Posts a tray notification saying a call from phoneNo was blocked. setPhoneNo must be called
 * before showNotification, which asks RequestController for the contact's details; the listener
 * then builds the notification whether the lookup succeeds or fails. Title and text come from the
 * number and the contact's name, swapped depending on whether the contact is in the phone book,
 * and tapping opens the main screen with upload_reqd set.
 */
package com.norlenia.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.model.ContactModel;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.utils.IntentFactory;

public class BlockCallNotification extends BaseHolaaNotification {

    private String phoneNo;

    /**
     * Both callbacks post the notification; an error is treated like an unknown contact by passing
     * null.
     */
    private RequestListener<ContactModel> listener = new RequestListener<ContactModel>() {

        @Override
        public void onRequestComplete(Object result) {
            showNotificationForBlockContact(result);
        }

        @Override
        public void onResponseError(Object error) {
            showNotificationForBlockContact(null);
        }
    };

    public BlockCallNotification() {
        // Id 1 both selects this class in NotificationFactory and is the tray id it posts and
        // cancels under.
        notificationType = NotificationFactory.APP_NOTIFICATION_ID;
    }

    @Override
    public void showNotification() {
        // REQUEST_DETAIL_PB_DB_NWK is passed as the lookup type; the result arrives later in
        // listener.
        RequestParam requestParam = new RequestParam(new RequestParam.Builder(phoneNo,
                RequestParam.REQUEST_DETAIL_PB_DB_NWK, listener));
        RequestController.getInstance().request(requestParam);
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    private void showNotificationForBlockContact(Object result) {
        Context context = App.getInstance().getApplicationContext();
        String title = getText1ForCallBlock(phoneNo, result);
        String text = getText2ForCallBlock(phoneNo, result);
        // The second line is formatted into the blocked_by_hellow string resource, so with a null
        // result that resource is filled with an empty string.
        text = context.getString(R.string.blocked_by_hellow, text);
        Intent intent = IntentFactory.getAppMainScreenIntent(context);
        intent.putExtra("upload_reqd", true);
        NotificationCompat.Builder builder = getNotificationBuilder(title, text, intent, context);
        addToNotificationTray(notificationType, builder.build());
    }

    private NotificationCompat.Builder getNotificationBuilder(String title, String text, Intent intent,
            Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent instead of creating a second one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(text).setSmallIcon(R.drawable.notification_icon)
                .setColor(context.getResources().getColor(R.color.primary))
                .setTicker(context.getString(R.string.app_name)).setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        return builder;
    }

    /**
     * For a phone-book contact the title is the name, e.g. first "Ana" and last "Ruiz" give "Ana
     * Ruiz"; any other contact shows its number, and with no result it is the phoneNo that was
     * set.
     */
    private String getText1ForCallBlock(String phoneNo, Object result) {
        StringBuilder sb = new StringBuilder("");
        if (result == null) {
            sb.append(phoneNo);
        } else {
            ContactModel contact = (ContactModel) result;
            if (contact.isPhoneBookContact()) {
                if (contact.getFirstName() != null) {
                    sb.append(contact.getFirstName());
                }
                if (contact.getLastName() != null) {
                    sb.append(" ");
                    sb.append(contact.getLastName());
                }
            } else {
                sb.append(contact.getPhoneNumber());
            }
        }
        return sb.toString();
    }

    /**
     * Mirrors getText1ForCallBlock: a phone-book contact shows its number here, any other contact
     * shows its name, and no result leaves this empty.
     */
    private String getText2ForCallBlock(String phoneNo, Object result) {
        StringBuilder sb = new StringBuilder("");
        if (result == null) {
            sb.append("");
        } else {
            ContactModel contact = (ContactModel) result;
            if (contact.isPhoneBookContact()) {
                sb.append(contact.getPhoneNumber());
            } else {
                if (contact.getFirstName() != null) {
                    sb.append(contact.getFirstName());
                }
                if (contact.getLastName() != null) {
                    sb.append(" ");
                    sb.append(contact.getLastName());
                }
            }
        }
        return sb.toString();
    }

    /**
     * No actions are attached to this notification, so there is nothing to handle; this class is
     * also what the receiver falls back to when an intent lacks a type id.
     */
    @Override
    public void handleAction(String action, Intent intent) {

    }

}
