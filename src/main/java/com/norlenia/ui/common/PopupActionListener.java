/*
 * Carries out the action picked from a contact row's popup menu. onItemClick reads the row's
 * ViewData from the anchor tag and dispatches by index to call, SMS, add contact, block or
 * unblock, open the phonebook card, or share a vCard. Most actions build an intent through
 * IntentFactory and show a toast when no app handles it. Sharing runs asynchronously:
 * launchVcardShare stores the ViewData in mParentView, shows a progress dialog and requests
 * contact details. requestNameListener then writes a vCard file, shares it through a FileProvider
 * URI and hides the dialog. mParentView must be set before the listener runs.
 */
package com.norlenia.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.ContactModel;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.storage.contactdetail.ContactDaoImpl;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.settings.BlockReasonDialogFragment;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on popup list actions
 */
public class PopupActionListener implements ListPopupView.ListMenuClickListener {

    /**
     * ListPopupView passes row positions through unchanged except its remaps to 3 and 5, so
     * indexes 0, 1, 2 and 4 must match the row order of the menu arrays.
     */
    public static final int POPUP_MAKE_CALL_INDEX = 0;
    public static final int POPUP_SEND_SMS_INDEX = 1;
    public static final int POPUP_ADD_CONTACT_INDEX = 2;
    public static final int POPUP_BLOCK_CONTACT_INDEX = 3;
    public static final int POPUP_EDIT_CONTACT_INDEX = 4;
    public static final int POPUP_SHARE_CONTACT_INDEX = 5;
    /**
     * Blocking, sharing and the progress dialog act only when this is an Activity.
     */
    private Context mContext;
    /**
     * Set by launchVcardShare and read later by requestNameListener, createVCard and
     * launchVCardIntent.
     */
    private ViewData mParentView;
    /**
     * Created by showProgress and cleared by hideProgress, both on the main thread.
     */
    private ProgressDialog mProgressBar = null;

    public PopupActionListener(Context activityContext) {
        mContext = activityContext;
    }

    @Override
    public void onItemClick(View view, int actionIndex, View anchorView) {
        Object parentViewObj = anchorView.getTag();
        // A row without a tag gets no action.
        if (parentViewObj == null) {
            return;
        }
        ViewData parentView = (ViewData) parentViewObj;
        // For a contact already in the phonebook, add contact only shows a toast.
        if (parentView.mIsPhoneContact && actionIndex == POPUP_ADD_CONTACT_INDEX) {
            App.getInstance().showToast(mContext.getString(R.string.cotact_already_added), Toast.LENGTH_SHORT);
            return;
        }
        switch (actionIndex) {
            case POPUP_MAKE_CALL_INDEX:
                makeCall(parentView.getPhoneNumber());
                break;
            case POPUP_SEND_SMS_INDEX:
                sendSms(parentView.getPhoneNumber());
                break;
            case POPUP_ADD_CONTACT_INDEX:
                launchAddContactScreen(parentView);
                break;
            case POPUP_BLOCK_CONTACT_INDEX:
                blockOrUnBlockContact(parentView);
                break;
            case POPUP_EDIT_CONTACT_INDEX:
                launchNativeContactCardScreen(parentView);
                break;
            case POPUP_SHARE_CONTACT_INDEX:
                launchVcardShare(parentView);
                break;
            default:
                break;
        }
    }

    /**
     * make a call
     */
    private void makeCall(String phoneNumber) {
        Intent callIntent;
        try {
            callIntent = IntentFactory.getMakeCallIntent(phoneNumber);
            // Only the call intent gets a new-task flag here.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(callIntent);

        } catch (ActivityNotFoundException exception) {
            Logger.error(exception.getMessage(), exception);
            Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * send sms
     */
    private void sendSms(String phoneNumber) {
        try {
            Intent sendSmsIntent = IntentFactory.getLaunchSmsIntent(phoneNumber);
            mContext.startActivity(sendSmsIntent);
        } catch (ActivityNotFoundException exception) {
            Logger.error(exception.getMessage(), exception);
            Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * launch add contact screen
     */
    private void launchAddContactScreen(ViewData parentView) {
        String phoneNumber = parentView.getPhoneNumber();
        // The raw number goes into the insert form's phone field, while the normalized one is used
        // for the avatar and cached-detail lookups.
        String mobileNumber = DetailController.getInstance().getNormalizedNumber(phoneNumber);
        Intent addPhoneBookContactsIntent = IntentFactory.getAddContactIntent(mContext);
        addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        boolean flagSet = parentView.mIsAvatarSet;

        if (flagSet == true) {
            // The plus sign is stripped before the avatar lookup, and this stripped value also
            // becomes the key for the email fetch below when an avatar is set.
            mobileNumber = Utilities.removePlusFromPhoneNo(mobileNumber);
            // The stored avatar is tried first; if there is none and the contact is not marked
            // spam, the image shown in the row is used, whether it is a plain or a rounded
            // drawable.
            Bitmap bitmap = new AvatarDaoImpl().getAvatar(mobileNumber, RequestParam.REQUEST_AVATAR).getBitmap();
            if (!parentView.mIsSpam && bitmap == null) {
                Drawable d = parentView.mAvatarHolder.mAvatarView.getDrawable();
                if(d != null) {
                    if (d instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) d).getBitmap();
                    } else if (d instanceof RoundedDrawable) {
                        bitmap = ((RoundedDrawable) d).getBitmap();
                    }
                }
            }
            if (bitmap != null) {
                // The photo goes in as one extra Data row of the photo MIME type, holding JPEG
                // bytes from bitmapToByteArray.
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(bitmap));
                data.add(values);
                addPhoneBookContactsIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            }
        }

        String contactName = parentView.mContactName;
        String[] emailList = parentView.mEmailIds;
        // Only when the row has a name but no emails does it fetch the cached contact detail for
        // emails.
        if(!Utilities.isEmpty(contactName) && emailList == null) {
            ContactModel contactModel = new ContactDaoImpl().fetch(mobileNumber);
            if(contactModel != null) {
                emailList = contactModel.getEmailId();
            }
        }

        // Only the first three addresses are used. Their type is index + 1, so 1, 2 and 3, which
        // are the home, work and other email types in ContactsContract.
        if (emailList != null && emailList.length > 0) {
            for (int index = 0; index < emailList.length; index++) {
                if (index == 0) {
                    addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailList[index]);
                    addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, index + 1);
                } else if (index == 1) {
                    addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, emailList[index]);
                    addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, index + 1);
                } else if (index == 2) {
                    addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, emailList[index]);
                    addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, index + 1);
                }
            }
        }

        if (!Utilities.isEmpty(contactName)) {
            addPhoneBookContactsIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        }

        try {
            mContext.startActivity(addPhoneBookContactsIntent);

        } catch (ActivityNotFoundException exception) {
            Logger.error(exception.getMessage(), exception);
            Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * launch native contact card screen
     */
    private void launchNativeContactCardScreen(ViewData parentView) {
        String phoneNumber = parentView.getPhoneNumber();
        Intent shareContactIntent = IntentFactory.getPhoneBookContactCardIntent();

        // The synchronous handler looks up the phonebook contact URI on the calling thread.
        PhonebookQueryHandler phonebookQueryHandlerSync = PhonebookQueryHandler.newInstanceSync();
        Uri uri = phonebookQueryHandlerSync.getURIForContactCard(phoneNumber);

        try {
            if (uri != null) {
                shareContactIntent.setData(uri);
                mContext.startActivity(shareContactIntent);
            } else {
                // When no phonebook contact matches the number, a toast is shown instead of
                // opening a screen.
                Utilities.showToast(App.getInstance().getApplicationContext().getResources().getString(R.string.dialog_contact_not_found));
            }

        } catch (ActivityNotFoundException exception) {
            Logger.error(exception.getMessage(), exception);
            Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * block or unblock the contact
     */
    private void blockOrUnBlockContact(ViewData parentView) {
        // A dialog fragment needs an Activity, so with any other context nothing happens.
        if (mContext != null && mContext instanceof Activity) {
            // An unblocked contact gets the reason dialog, which receives number, name and
            // phonebook flag. A blocked contact is unblocked right away without a dialog.
            if (!parentView.mIsBlocked) {
                BlockReasonDialogFragment blockReasonDialogFragment = BlockReasonDialogFragment.newInstance(parentView.getPhoneNumber(), parentView.mContactName, parentView.mIsPhoneContact);
                if (mContext != null && !((Activity) mContext).isFinishing()) {
                    try {
                        // If showing fails with IllegalStateException, it is logged and no dialog
                        // appears.
                        blockReasonDialogFragment.show(((Activity) mContext).getFragmentManager(), "new_dialog");
                    } catch (IllegalStateException exception) {
                        Logger.error(exception.getMessage(), exception);
                    }
                }
            } else {
                BlockOrUnblockContactDataController controller = new BlockOrUnblockContactDataController();
                // 2 requests unblocking of the contact
                controller.blockOrUnblockContact(mContext, parentView.getPhoneNumber(), 2, new RequestListener<BlockedContactModel>() {
                    @Override
                    public void onRequestComplete(Object data) {
                        // A successful unblock sends this local broadcast so listeners can refresh
                        // the block list; errors are ignored, so nothing refreshes on failure.
                        Intent intent = new Intent("com.norlenia.action.refreshblocklist");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    @Override
                    public void onResponseError(Object error) {

                    }
                });
            }
        }
    }

    /**
     * get user name details and create vcard to share.
     *
     * @param parentView - view data
     */
    public void launchVcardShare(ViewData parentView) {
        // With a context that is not an Activity, sharing does nothing and mParentView stays
        // unchanged.
        if (mContext != null && mContext instanceof Activity) {
            mParentView = parentView;
            // When offline it goes straight to the error path, which builds a card from the number
            // alone and shows no progress dialog.
            if (Utilities.isNetworkAvailable()) {
                showProgress();
                // The request's result arrives in requestNameListener, which carries on the share.
                RequestParam.Builder builder = new RequestParam.Builder(parentView.getPhoneNumber(), RequestParam.REQUEST_DETAIL_DB_NWK, requestNameListener);
                RequestParam requestParam = new RequestParam(builder);
                RequestController.getInstance().request(requestParam);
            } else {
                requestNameListener.onResponseError(null);
            }
        }
    }

    /**
     * launch share intent for the vcard file
     */
    private void launchVCardIntent(File fileToSend) {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Intent shareIntent = IntentFactory.getShareContactIntent(App.getInstance().getApplicationContext(),
                FileProvider.getUriForFile(App.getInstance().getBaseContext(), "com.norlenia.fileprovider", fileToSend));

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For example, name "Ana" and number "+100" give "Ana : +100"; with an empty name the text
        // is just "+100".
        String sharingInfo = !Utilities.isEmpty(mParentView.mContactName) ? mParentView.mContactName + " : " + mParentView.getPhoneNumber() : mParentView.getPhoneNumber();
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharingInfo);
        // The share starts from the application context, which is why the new-task flag is added
        // above.
        App.getInstance().startActivity(shareIntent);
    }

    /**
     * On success, each path builds a card, shares it if one was written, then hides the progress
     * dialog. A null response only hides the progress dialog.
     */
    private RequestListener<ContactModel> requestNameListener = new RequestListener<ContactModel>() {

        @Override
        public void onRequestComplete(Object responce) {
            if (responce != null) {
                ContactModel contact = (ContactModel) responce;
                File fileToSend = createVCard(contact);
                if (fileToSend != null) {
                    launchVCardIntent(fileToSend);
                }
            }
            hideProgress();
        }

        @Override
        public void onResponseError(Object error) {
            // The fallback model carries only the number, which also serves as the first name; the
            // card's N and FN lines still come from mParentView.
            ContactModel contact = new ContactModel();
            contact.setPhoneNumber(mParentView.getPhoneNumber());
            contact.setFirstName(contact.getPhoneNumber());
            File fileToSend = createVCard(contact);
            if (fileToSend != null) {
                launchVCardIntent(fileToSend);
            }
            hideProgress();
        }
    };

    /**
     * Create vcard
     */
    private File createVCard(ContactModel model) {
        // Writes a vCard 3.0 file into the avatar base folder and returns it, or null if it cannot
        // be written, with every line ended by CRLF. An existing file of the same name is overwritten.
        String fullName = model.getDisplayName();
        String mNumber = model.getPhoneNumber();
        File vCard = null;
        try {
            // Spaces and both slash kinds are removed so the display name gives a single flat file
            // name; "Ann B/C" becomes "AnnBC.vcf".
            String fileName = fullName.replaceAll(" ", "").replace("/", "").replace("\\", "");
            fileName = fileName + ".vcf";
            AvatarDaoImpl avatarDao = new AvatarDaoImpl();
            vCard = new File(avatarDao.getBaseFolderPath(null, RequestParam.REQUEST_CONTACT_CARD).getPath(), fileName);
            if (!vCard.exists()) {
                vCard.createNewFile();
            }

            StringBuilder buffer = new StringBuilder();
            buffer.append("BEGIN:VCARD\r\n");
            buffer.append("VERSION:3.0\r\n");
            String name = "";
            // The card's name is taken from the row, not from the fetched model; only TEL, EMAIL
            // and the photo come from the model's number and emails.
            if (!Utilities.isEmpty(mParentView.mContactName)) {
                name = mParentView.mContactName;
            } else {
                name = mParentView.getPhoneNumber();
            }

            // The name goes in the given-name slot with empty family and other parts, so "Ana"
            // gives "N:;Ana;;".
            buffer.append("N:" + ";" + name + ";;" + "\r\n");
            buffer.append("FN:" + name + "\r\n");
            buffer.append("TEL;TYPE=WORK,VOICE:" + mNumber + "\r\n");
            if (model.getEmailId() != null) {
                buffer.append("EMAIL;TYPE=PREF:");
                // All emails are joined with ", " on one preferred EMAIL line.
                buffer.append(Utilities.convertArrayToString(model.getEmailId(), ", "));
                buffer.append("\r\n");
            }

            mNumber = Utilities.removePlusFromPhoneNo(mNumber);
            // The thumbnail is looked up by the number without its plus sign. If it is missing and
            // the row has an avatar, the row's displayed drawable is used; unlike add contact, no
            // spam check is made here.
            Bitmap bitmap = new AvatarDaoImpl().getAvatar(mNumber, RequestParam.REQUEST_THUMBNAIL).getBitmap();
            if (bitmap == null && mParentView != null) {
                if (mParentView.mIsAvatarSet) {
                    Drawable d = mParentView.mAvatarHolder.mAvatarView.getDrawable();
                    if(d != null) {
                        if(d instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) d).getBitmap();
                        } else if(d instanceof RoundedDrawable){
                            bitmap = ((RoundedDrawable) d).getBitmap();
                        }
                    }

                }
            }

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // The photo is inlined as Base64 PNG; the quality argument has no effect on
                // lossless PNG.
                buffer.append("PHOTO;TYPE=PNG;ENCODING=b:" + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT) + "\r\n");
            }

            buffer.append("END:VCARD\r\n");
            // getBytes uses the platform default charset.
            byte[] data = buffer.toString().getBytes();

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(vCard);
                fileOutputStream.write(data);
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (FileNotFoundException e) {
                Logger.error("Unable to create contact card to file" + e.getMessage());
                // If the file cannot be opened, null is returned so no share starts; other I/O
                // errors are caught by the outer handler, which also returns null.
                vCard = null;
            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            Logger.error("Unable to create contact card" + e.getMessage());
            vCard = null;
        }
        return vCard;
    }

    /**
     * convert bitmap to byte array
     */
    private byte[] bitmapToByteArray(Bitmap bitmap) {
        byte[] byteArray = null;
        if (null != bitmap) {
            int quality = 100;
            // With a size value of 1,500,000 the second branch applies and the JPEG is written at
            // quality 55; at or below 512,000 it stays at 100.
            int avatarSize = Utilities.getAvatarSize(bitmap);
            // lower the JPEG quality as the avatar grows
            if (avatarSize > 2048000) {
                quality = 35;
            } else if (avatarSize > 1024000) {
                quality = 55;
            } else if (avatarSize > 512000) {
                quality = 75;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            byteArray = output.toByteArray();
        }
        return byteArray;
    }

    /**
     * Hides the progress bar
     */
    private void hideProgress() {
        // Posting to the main looper lets the request callbacks call this from any thread; since
        // show and hide go through the same queue, a hide posted after a show runs after it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed only while the activity is not finishing, and the field
                // is cleared afterward so a second hide does nothing.
                if (mContext != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    if (mProgressBar != null && mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                        mProgressBar = null;
                    }
                }
            }
        });
    }

    /**
     * Shows the progress bar
     */
    private void showProgress() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    // Each run creates a new dialog and replaces the field, so hideProgress can
                    // only dismiss the dialog made last.
                    mProgressBar = new ProgressDialog(mContext);
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(App.getInstance().getString(R.string.progress_bar_creating_vcard));
                    mProgressBar.show();
                }
            }
        });
    }

}
