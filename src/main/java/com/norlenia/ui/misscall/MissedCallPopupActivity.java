/*
 * Shows a compact popup for a just-finished call (a missed call, or an unknown caller when the
 * intent says so) and lets the user act on it. Call data comes from intent extras, and two
 * asynchronous requests to RequestController fetch contact details and a thumbnail. Their
 * listeners post back to the UI thread and share avatar, contactName, isSpam and mIsAvatarSet to
 * decide what the avatar and text rows show. Every action button marks the call as read and
 * finishes. A local broadcast closes the popup without marking it. onDestroy tears down the shared
 * controllers unless an action has switched the app to MODE_FULL.
 */
package com.norlenia.ui.misscall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.App.AppMode;
import com.norlenia.R;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.controller.BlockOrUnblockContactDataController.PhoneNumberState;
import com.norlenia.controller.RequestController;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.ContactModel;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.contactcard.ContactCardScreen;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.registration.UploadHelper;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MissedCallPopupActivity extends Activity {

    /**
     * Local broadcast action that closes the popup. It is registered in onCreate and unregistered
     * in onDestroy, so any part of the app can dismiss the popup while it is showing.
     */
    public static final String CUSTOM_INTENT_CLOSE_POST_CALL_POP_UP = "custom_intent_post_call_pop_up";
   
    private TextView                mMissedCallText;
    private ImageView               mContactAvatar;
    private RoundedTextView         mDefaultAvatarTextView;
    private TextView                mContactName;
    private TextView                mPhoneNumber;
    private ImageView               mCloseButton;
    private ImageView               mCallButton;
    private ImageView               mSmsButton;
    private ImageView               mAddButton;
    private ImageView               mBlockUnblockButton;
    private RelativeLayout          mBottomLayout;
    private Button                  mMoreCallsButton;
    private LinearLayout            mCallDetailLayout;
    private TextView                mCallLocationTV;

    /**
     * Thumbnail delivered by the avatar request and reused by the add-contact action.
     * initializeView resets it to null for each new call.
     */
    private Bitmap                  avatar            = null;
    private RequestController       requestController = null;
    private boolean                 isPhoneBookContact;
    private String                  contactName;
    private String[]                emailIds;
    /**
     * True when the extras mark this as an unknown-call popup. It selects the title, the
     * bottom-button wording and whether unknownCallType replaces the missed-call icon.
     */
    private boolean                 isUnknownCallPopup = false;
    private int                     unknownCallType;
    /**
     * Unread missed-call total taken from the extras. It drives whether the bottom "more calls"
     * area shows and what it says.
     */
    private int                     unreadMissedCallCount;
    private long                    timestamp;
    private CharSequence            dateText;
    /**
     * Call-log id handed to markNewMissedCallsAsOld when the user acts on the popup.
     */
    private int                     callId;
    private String                  phoneNumber;
    /**
     * Once true, later thumbnail callbacks leave the avatar alone. This keeps the spam image set
     * by updateUI from being overwritten by a bitmap that arrives afterwards.
     */
    private boolean                 mIsAvatarSet      = false;
    private int                     avatarBackgroundColor;
    /**
     * Set by updateUI for a non-phonebook spammer. It makes the thumbnail callback show the spam
     * image instead of the bitmap.
     */
    private boolean                 isSpam            = false;

    BroadcastReceiver closePopUpBoradcastReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        // Passes false, so a broadcast-driven close leaves the call unread. Every button handler
        // passes true instead.
        finishView(false);
      }
    };

  /**
   * Contact-detail callback. The response may arrive off the main thread, so both outcomes are
   * posted with runOnUiThread before any view is touched. updateUI casts the response, so it must
   * be a ContactModel or null.
   */
  private RequestListener<ContactModel> listener = new RequestListener<ContactModel>() {
        public void onRequestComplete(final Object response) {
            Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    updateUI((ContactModel) response);
                }
            };
            runOnUiThread(updateRunnable);
        }

        public void onResponseError(Object response) {
            Logger.info("Contact detail request failed");

            Runnable errorRunnable = new Runnable() {
              @Override
              public void run() {
                updateUIOnError();
              }
            };
            runOnUiThread(errorRunnable);
        }
    };
  /**
   * Listener for Avatar loading
   */
  private RequestListener<AvatarModel> avatarlistener = new RequestListener<AvatarModel>() {

    // The bitmap is stored into the field on the callback thread, before the UI post. A null or
    // non-AvatarModel response leaves avatar unchanged, which is null after initializeView. On the
    // UI thread the order is: an already-set avatar wins, then the spam image, then the bitmap,
    // then a name placeholder. With none of these, the default drawable from initializeView stays.
    public void onRequestComplete(Object response) {
      AvatarModel model = null;

      if (null != response && response instanceof AvatarModel) {
        model = (AvatarModel) response;
        avatar = model.getBitmap();
      }

      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if (mIsAvatarSet)
            return;
          if (isSpam) {
            setAvatarWithSpam();
          } else if (avatar != null) {
            mContactAvatar.setVisibility(View.VISIBLE);
            mDefaultAvatarTextView.setVisibility(View.GONE);
            mContactAvatar.setScaleType(ScaleType.CENTER_CROP);
            mContactAvatar.setImageBitmap(avatar);
            mIsAvatarSet = true;
          } else if (!Utilities.isEmpty(contactName)) {
            setAvatarWithName();
          }
        }
      });
    }

    public void onResponseError(Object response) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {

        }
      });
    }

  };
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

        // The window gets a transparent background so only the popup layout is visible. The
        // no-title feature must be requested before setContentView, because requestWindowFeature
        // fails once content has been added.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        App app = App.getInstance();
        App.AppMode appMode = app.getApplicationMode();
        // Raises the app mode to at least MODE_LIGHT while the popup lives. onDestroy resets it to
        // MODE_NONE only if it is still at or below light.
        if (appMode.getValue() < AppMode.MODE_LIGHT.getValue()) {
            app.setApplicationMode(AppMode.MODE_LIGHT);
        }   
        
        Intent introIntent = getIntent();
        if (introIntent != null) {
            Bundle intentBundle = introIntent.getExtras();
            if (intentBundle != null) {
                // The controller and views are set up only when extras exist. Without them,
                // mContactAvatar stays null, so initializeView returns early on later intents, and
                // requestController stays null, which onDestroy checks for.
                requestController = RequestController.getInstance();

                setContentView(R.layout.missed_call_popup);
                // Width fills the screen and height wraps the popup content, so it appears as a
                // strip rather than a full screen.
                getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                
                mMissedCallText = (TextView) findViewById(R.id.misscallText);
                mCloseButton = (ImageView) findViewById(R.id.closeButton);
                mContactAvatar = (ImageView) findViewById(R.id.contact_avatar);
                mDefaultAvatarTextView = (RoundedTextView) findViewById(R.id.default_avatar_textview);
                mCallLocationTV = (TextView) findViewById(R.id.call_location_tv);
                mContactName = (TextView) findViewById(R.id.contact_name);
                mPhoneNumber = (TextView) findViewById(R.id.phone_number);
                mCallButton = (ImageView) findViewById(R.id.callButton);
                mSmsButton = (ImageView) findViewById(R.id.smsButton);
                mAddButton = (ImageView) findViewById(R.id.addButton);
                mBlockUnblockButton = (ImageView) findViewById(R.id.blockOrUnblockButton);
                mBottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
                mMoreCallsButton = (Button) findViewById(R.id.moreCallsButton);
                mCallDetailLayout = (LinearLayout) findViewById(R.id.callDetailLayout);

                createOrUpdateUi(intentBundle);
            } else {
                Logger.info("MissedCallPopupActivity bundle is NULL");
            }
        } else {
            Logger.info("MissedCallPopupActivity intent is NULL");
        }
        Logger.info("MissedCallPopupActivity :: onCreate");

        // The receiver is registered even when no UI was built, which matches the unconditional
        // unregister in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(closePopUpBoradcastReceiver,
            new IntentFilter(CUSTOM_INTENT_CLOSE_POST_CALL_POP_UP));
        UploadHelper.updateDeltaChanges();
    }

    @Override
    protected void onNewIntent(Intent intent) {
      // Reuses the running popup for a new call. The new extras replace the stored call data, and
      // initializeView resets avatar state and issues fresh requests for the new number.
      super.onNewIntent(intent);

      Logger.info("MissedCallPopupActivity :: onNewIntent");

      if (null != intent) {
        Bundle intentBundle = intent.getExtras();
        if (null != intentBundle) {
          createOrUpdateUi(intentBundle);
        }
      }
    }

    private void createOrUpdateUi(Bundle intentBundle){

      // Missing keys fall back to false, 0 or null. These fields must be filled before
      // initializeView, which reads all of them.
      isUnknownCallPopup = intentBundle.getBoolean("call_popup_unknown", false);
      unknownCallType = intentBundle.getInt("unknown_call_type");
      phoneNumber = intentBundle.getString("phone_number");

      unreadMissedCallCount = intentBundle.getInt("call_count");
      timestamp = intentBundle.getLong("timestamp");
      callId = intentBundle.getInt("call_id");
      // Only the clock time is shown: with FORMAT_SHOW_TIME the timestamp is rendered as a time of
      // day, with no date.
      dateText = DateUtils.formatDateTime(App.getInstance().getApplicationContext(), timestamp,
          DateUtils.FORMAT_SHOW_TIME);
      initializeView();

      AdsProvider.getInstance().showNativeBanner("missedcallpopup-bottom", (FrameLayout) findViewById(R.id.adViewContainer));
    }

    private void initializeView() {
      // Guards the case where onCreate had no extras and never inflated the layout, so every view
      // field is still null.
      if (null == mContactAvatar) {
        return;
      }
      
      // Clears the previous call's avatar, emails and spam flag so results for an earlier number
      // don't carry over into this one.
      mIsAvatarSet = false;
      avatar = null;
      emailIds = null;
      isSpam = false;
      // The colour is derived from the number and reused by setAvatarWithName, so the image and
      // the name placeholder share one colour.
      avatarBackgroundColor = DetailController.getInstance().getAvatarChooserColor(phoneNumber);
      mContactAvatar.setBackgroundColor(avatarBackgroundColor);
      mContactAvatar.setImageResource(R.drawable.avtar);
      mContactAvatar.setScaleType(ScaleType.CENTER);
        
        if (isUnknownCallPopup) {
            mMissedCallText.setText(this.getString(R.string.post_call_popup_title, dateText.toString()));
            setMoreBtnTextForUnknown();

        } else {
            mMissedCallText.setText(this.getString(R.string.missed_call_popup_title, dateText.toString()));
            setMoreBtnTextForMissedCall();
        }

        initBlockButton();
        
        // Until the detail request answers, the top row shows the raw number and the second row is
        // empty.
        mContactName.setText(phoneNumber);
        mPhoneNumber.setText("");
        
      // The detail request and the thumbnail request run independently, and their callbacks can
      // arrive in either order. isSpam and mIsAvatarSet keep the avatar consistent whichever comes
      // first.
      RequestParam reqParam =
          new RequestParam(new RequestParam.Builder(phoneNumber, RequestParam.REQUEST_DETAIL_PB_DB_NWK, listener));
        requestController.request(reqParam);
    
        RequestParam avatarReqParam = new RequestParam(new RequestParam.Builder(phoneNumber, RequestParam.REQUEST_THUMBNAIL, avatarlistener));
        requestController.request(avatarReqParam);
        
        // Listeners are set again on each initializeView. They read fields at click time, so they
        // always act on the latest number, name and avatar.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Logger.info("close button clicked");
            markCurrentCallAsRead();
            finishView(true);
          }
        });

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("call button clicked");
                Intent callIntent = IntentFactory.getMakeCallIntent(phoneNumber);
                // NEW_TASK starts the dialer in its own task, apart from the popup, which finishes
                // right after.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                markCurrentCallAsRead();
                finishView(true);
            }
        });

        mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("sms button clicked");
                Intent smsIntent = IntentFactory.getLaunchSmsIntent(phoneNumber);
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(smsIntent);
                markCurrentCallAsRead();
                finishView(true);
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("add button clicked");
                // avatar and contactName may still be null or empty if the callbacks have not
                // answered yet. launchAddContactScreen then fills in what it can on its own.
                launchAddContactScreen(avatar, phoneNumber, contactName);
                markCurrentCallAsRead();
                finishView(true);
            }
        });

        mBlockUnblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("block button clicked");
                blockOrUnblockContact(phoneNumber);
                markCurrentCallAsRead();
                finishView(true);
            }
        });

        mMoreCallsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("more button clicked");
                Intent mainScreenIntent = IntentFactory.getAppMainScreenIntent(MissedCallPopupActivity.this);
                mainScreenIntent.putExtra("upload_reqd", true);
                // Marks every new missed call as old, not just this one. Switching to MODE_FULL
                // makes onDestroy skip tearing down the controllers that the main screen goes on
                // to use.
                mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreenIntent);
                App.getInstance().setApplicationMode(AppMode.MODE_FULL);
                markAllCallsAsRead();
                finishView(true);
            }
        });

        mCallDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("call detail layout clicked");
                Intent contactCardIntent = IntentFactory.getContactCardIntent(MissedCallPopupActivity.this);
                contactCardIntent.putExtra("name", contactName);
                contactCardIntent.putExtra("isPhoneBookContact", isPhoneBookContact);
                contactCardIntent.putExtra("number", phoneNumber);
                // Builds the back stack from ContactCardScreen's declared parent, so pressing Back
                // from the card returns into the app instead of to wherever the popup appeared.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(MissedCallPopupActivity.this);

              stackBuilder.addParentStack(ContactCardScreen.class);
                stackBuilder.addNextIntent(contactCardIntent);
                stackBuilder.startActivities();
                App.getInstance().setApplicationMode(AppMode.MODE_FULL);
                markCurrentCallAsRead();
                finishView(true);
            }
        });

    }

  /**
   * Reads the current blocked state and toggles it: action code 1 when the number is not blocked,
   * 2 when it is. Successful completion broadcasts the refresh-block-list action so block list
   * screens reload.
   */
  private void blockOrUnblockContact(String userId) {

    boolean isBlocked =
        new BlockOrUnblockContactDataController().isNumberBlocked(userId, true) == PhoneNumberState.BLOCKED;

    if (!isBlocked) {
      new BlockOrUnblockContactDataController().blockOrUnblockContact(this, userId, 1,
          new RequestListener<BlockedContactModel>() {
            @Override
            public void onRequestComplete(Object request) {

              // In the block path, a null completion result is reported as "already blocked". The
              // toast is posted to the main looper because the callback thread is not known here.
              if (null != request) {
                Intent blockListRefreshIntent = new Intent("com.norlenia.action.refreshblocklist");
                LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext())
                    .sendBroadcast(blockListRefreshIntent);
              } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    String toastMsg = App.getInstance().getApplicationContext()
                        .getString(R.string.settings_number_already_blocked);
                    Utilities.showToast(toastMsg);
                  }
                });
              }
            }

            @Override
            public void onResponseError(Object request) {
              // unable to block the number
            }
          });

    } else {
      new BlockOrUnblockContactDataController().blockOrUnblockContact(this, userId, 2,
          new RequestListener<BlockedContactModel>() {
            @Override
            public void onRequestComplete(Object request) {
              Intent blockListRefreshIntent = new Intent("com.norlenia.action.refreshblocklist");
              LocalBroadcastManager.getInstance(MissedCallPopupActivity.this).sendBroadcast(blockListRefreshIntent);
            }

            @Override
            public void onResponseError(Object request) {
              // unable to unblock the number
            }
          });
    }

  }

    /** Launches the add-contact screen with all the known details set */
    @SuppressLint("InlinedApi")
    private void launchAddContactScreen(Bitmap avatar, String phoneNo, String name) {
        // The number goes into the PHONE extra as it came in. The normalized form, with its plus
        // removed, is used only to look up a stored full-size avatar, which takes precedence over
        // the thumbnail when present.
        String normalizedNumber = DetailController.getInstance().getNormalizedNumber(phoneNo);
            Intent addContactIntent = IntentFactory.getAddContactIntent(MissedCallPopupActivity.this);
            addContactIntent.putExtra(Insert.PHONE, phoneNo);
            phoneNo = Utilities.removePlusFromPhoneNo(normalizedNumber);
            Bitmap avatarBitmap = new AvatarDaoImpl().getAvatar(phoneNo, RequestParam.REQUEST_AVATAR).getBitmap();
            if (avatarBitmap != null)
                avatar = avatarBitmap;

            // The photo travels as a single Photo data row holding JPEG bytes from
            // bitmapToByteArray.
            if (avatar != null) {
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row1 = new ContentValues();
                row1.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                row1.put(Photo.PHOTO, bitmapToByteArray(avatar));
                data.add(row1);
                addContactIntent.putParcelableArrayListExtra(Insert.DATA, data);
            }
            // Only the first three addresses are used, mapped to the primary, secondary and
            // tertiary email extras. Their type is the index plus one, so 1, 2 and 3, which are
            // the home, work and other types in the contacts Email constants. Any further
            // addresses are dropped.
            if (emailIds != null && emailIds.length > 0) {
              for (int i = 0; i < emailIds.length; i++) {
                if (i == 0) {
                  addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, emailIds[i]);
                  addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, i + 1);
                } else if (i == 1) {
                  addContactIntent
                      .putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL, emailIds[i]);
                  addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                      i + 1);
                } else if (i == 2) {
                  addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL, emailIds[i]);
                  addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, i + 1);
                }
              }
            }
            // A name is added only when the detail request produced a non-empty one. After an
            // error updateUIOnError sets it to empty, so no name is prefilled.
            if(!Utilities.isEmpty(name))
              addContactIntent.putExtra(Insert.NAME,name);
            // A failure to start the editor is only logged. The caller still marks the call read
            // and closes the popup.
            try {
              startActivity(addContactIntent);
            } catch (ActivityNotFoundException e) {
              Logger.error(e.getMessage(), e);
            } catch (Exception e) {
              Logger.error(e.getMessage(), e);
            }
    }

    /**
     * Encodes at JPEG quality 100. A null bitmap yields null.
     */
    private byte[] bitmapToByteArray(Bitmap bitmap) {
        byte[] img = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            img = stream.toByteArray();
        }
        return img;
    }
    
    /**
     * Closes the popup, optionally marking the current call as read.
     */
    private void finishView(boolean markAsRead) {
      Logger.info(":::finishView::");
      // markAsRead is false only for the close broadcast, so only that path leaves the call log
      // entry untouched.
      if (markAsRead) {
        markCurrentCallAsRead();
      }
      finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App app = App.getInstance();
        if (null != app) {
            // Shared controllers are torn down and the mode reset to MODE_NONE only if no action
            // raised the app to MODE_FULL, which would mean other screens still need them.
            if (app.getApplicationMode().getValue() <= AppMode.MODE_LIGHT.getValue()) {
                if (requestController != null) {
                    requestController.onDestroy();
                }
                DetailController.getInstance().onDestroy();
                app.setApplicationMode(AppMode.MODE_NONE);
            }
        }
        
        // Drops the activity's references to both callbacks once the popup is gone.
        listener = null;
        avatarlistener = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(closePopUpBoradcastReceiver);
    }

  private void markCurrentCallAsRead() {
    // Marks only the entry with callId, asynchronously through a new query handler.
    CallLogQueryHandler.newInstanceAsync(null).markNewMissedCallsAsOld(callId);
  }

  private void markAllCallsAsRead() {
    // Unlike markCurrentCallAsRead, this clears the new flag on every missed call, not only the
    // shown one.
    CallLogQueryHandler.newInstanceAsync(null).markAllNewMissedCallsAsOld();
  }
    
    private void initBlockButton() {
        if (new BlockOrUnblockContactDataController().isNumberBlocked(phoneNumber, true) == PhoneNumberState.BLOCKED) {
            mBlockUnblockButton.setImageResource(R.drawable.misscall_popup_block);
        } else {
            mBlockUnblockButton.setImageResource(R.drawable.misscall_popup_block);
        }
    }
    
  private void postToFacebookIfPossible() {
    // Posts only when the setting is enabled. updateUI calls this for non-phonebook contacts that
    // have a resolved name.
    if (Utilities.isFbPostEnabled()) {
      (new SocialPostMechanism(this)).sendFBPost((byte) 4);
    }
  }
    
    /**
     * A phonebook contact shows its name on top and the number below with the call-type icon, and
     * the add button is hidden. A non-phonebook contact with a name gets the rows swapped: number
     * on top in the secondary size with the icon, name below in the primary size, and the add
     * button shown. A null contact, or one without a name, falls back to updateUIOnError.
     */
    private void updateUI(ContactModel contact) {
        if (contact != null) {
            isPhoneBookContact = contact.isPhoneBookContact();
            contactName = contact.getDisplayName();
            if (isPhoneBookContact) {
                mContactName.setText(contactName);
                mContactName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // 3 is the missed call type
                int callType = CallLogQuery.CALL_TYPE_MISSED;
                // For an unknown-call popup, the type from the extras replaces the missed type.
                // setCallTypeIcon then draws the incoming arrow for any type other than missed.
                if (isUnknownCallPopup) {
                    callType = unknownCallType;
                }

                mPhoneNumber.setText(contact.getPhoneNumber());
                setCallTypeIcon(callType, mPhoneNumber);
                
                mAddButton.setVisibility(View.GONE);
                mPhoneNumber.setVisibility(View.VISIBLE);
            } else {
                if (!Utilities.isEmpty(contactName)) {
                    postToFacebookIfPossible();
                    Resources res = getResources();
                    float textSize = res.getDimension(R.dimen.missed_call_popup_secondary_text_size);
                    mContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    int callType = CallLogQuery.CALL_TYPE_MISSED;
                    if (isUnknownCallPopup) {
                        callType = unknownCallType;
                    }

                    mContactName.setText(contact.getPhoneNumber());
                    setCallTypeIcon(callType, mContactName);
                    
                    textSize = res.getDimension(R.dimen.missed_call_popup_primary_text_size);
                    mPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    mPhoneNumber.setText(contactName);
                    mPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    
                    mPhoneNumber.setVisibility(View.VISIBLE);
                } else {
                    updateUIOnError();
                }
                mAddButton.setVisibility(View.VISIBLE);
            }
            
            String providerInfo = Utilities.getProviderInfo(contact);
            // Location text is replaced only when provider info is non-empty, so otherwise the
            // layout's own text stays.
            if (!Utilities.isEmpty(providerInfo)) {
            mCallLocationTV.setText(providerInfo);
            }
            
            emailIds = contact.getEmailId();
            // Setting mIsAvatarSet here stops a later thumbnail callback from replacing the spam
            // image. If the thumbnail arrived first, the spam image now overwrites it.
            isSpam = !contact.isPhoneBookContact() && contact.isSpammer();
            if (isSpam) {
              mIsAvatarSet = true;
              setAvatarWithSpam();
            }
        } else {
            updateUIOnError();
        }
    }

  private void updateUIOnError() {
    // Clearing the name stops the thumbnail callback from building a name placeholder and keeps
    // the add-contact action from prefilling a name.
    contactName = "";
    mContactName.setText(phoneNumber);
    mPhoneNumber.setVisibility(View.GONE);
  }

  private void setAvatarWithName() {
    // The rounded text view replaces the image and shows contactName on the per-number background
    // colour.
    mContactAvatar.setVisibility(View.GONE);
    mDefaultAvatarTextView.setVisibility(View.VISIBLE);
    mDefaultAvatarTextView.setBgColor(avatarBackgroundColor);
    mDefaultAvatarTextView.setText(contactName);
  }

  private void setAvatarWithSpam() {
    // The spam drawable goes in the image view, overriding any bitmap or name placeholder.
    mContactAvatar.setVisibility(View.VISIBLE);
    mDefaultAvatarTextView.setVisibility(View.GONE);
    mContactAvatar.setScaleType(ScaleType.CENTER_CROP);
    mContactAvatar.setImageResource(R.drawable.spam);
  }

    private void setCallTypeIcon(int callType, TextView textView) {
        // Only CALL_TYPE_MISSED gets the missed-call arrow. Every other value, including
        // unexpected ones, falls to the incoming arrow.
        switch (callType) {
        case CallLogQuery.CALL_TYPE_MISSED:
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_misscall_arrow, 0, 0, 0);
            break;
        default:
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_incomingcall_arrow, 0, 0, 0);
            break;
        }
    }
    
    @SuppressLint("StringFormatMatches")
    private void setMoreBtnTextForUnknown() {
        // In the unknown-call popup, every unread missed call counts as "more". For example, 1
        // gives the singular text, 4 gives the plural text with 4, and 0 or less hides the bottom
        // area.
        if (unreadMissedCallCount > 0) {
            if (unreadMissedCallCount == 1) {
                mMoreCallsButton.setText(this.getString(R.string.post_call_popup_missed_call));
            } else {
                mMoreCallsButton.setText(this.getString(R.string.post_call_popup_missed_calls, unreadMissedCallCount));
            }
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            mBottomLayout.setVisibility(View.GONE);
        }
        
    }
    
    @SuppressLint("StringFormatMatches")
    private void setMoreBtnTextForMissedCall() {
        // Here the shown call is included in the total, so the button offers the count minus one.
        // For example, 3 unread gives the plural text with 2, 2 gives the singular text, and 1
        // hides the area. A count of 0 or less leaves the area's visibility as it was.
        if (unreadMissedCallCount == 1) {
            mBottomLayout.setVisibility(View.GONE);
        } else if (unreadMissedCallCount > 1) {
            int moreCallsCount = unreadMissedCallCount - 1;
            if (moreCallsCount == 1) {
                mMoreCallsButton.setText(this.getString(R.string.missed_call_popup_more_call));
            }else if (moreCallsCount > 1) {
                mMoreCallsButton.setText(this.getString(R.string.missed_call_popup_more_calls, moreCallsCount));
            }

            mBottomLayout.setVisibility(View.VISIBLE);
        }
    }
}
