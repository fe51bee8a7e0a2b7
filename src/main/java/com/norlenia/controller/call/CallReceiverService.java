/*
 * Shows a caller-detail window over other apps while a call is in progress. It is full screen or a
 * draggable partial popup, chosen by Utilities.isFullCallScreen(). onStartCommand reads the number
 * and call direction, inflates and wires the layout, adds it through WindowManager, then starts
 * the contact-detail, avatar and last-call lookups. Their listeners post view updates to the main
 * thread through the shared handler, and both the contact and avatar results feed saveContact. In
 * full-screen incoming mode a drag-to-answer button drives a small animation state machine and
 * ends in acceptCall or rejectCall. finishView removes the window, and onDestroy flushes a pending
 * save and lowers the app mode.
 */
package com.norlenia.controller.call;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.controller.RequestController;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;
import com.norlenia.model.SaveContactModel;
import com.norlenia.model.User;
import com.norlenia.request.Request;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.branding.ProviderBrandingService;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.queryhandler.QueryHandler;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service class that is responsible for overlaying the {@link #view}
 * depending on the incoming call screen features.
 */

public class CallReceiverService extends Service {
    private static final String TAG = CallReceiverService.class.getSimpleName();

    /** window height */
    int windowHeight;
    /** window width */
    int windowWidth;
    /** root view object */
    View view = null;
    /** window manager object */
    WindowManager windowManager = null;
    /** width of callbutton */
    int callBtnWidth = 0;
    /** flag to track whether call button is currently being moved or not */
    boolean callBtnMoveFlag = false;
    /**
     * Set from the shared RequestController in onStartCommand and used again by showBrandingImage.
     * onDestroy calls its onDestroy only while the app mode is still at most MODE_LIGHT.
     */
    private RequestController requestController = null;
    /** to check if view is attached or not */
    private boolean isViewAttached = false;
    /** phone number */
    private String phoneNumber;
    /** is incoming call screen flag */
    private boolean isIncomingScreen;
    /** y coordinate*/
    private int callBtnTopMargin;
    /** gap between position of view and touch position */
    private int _xDelta;
    /** accept call btnX coordinate */
    private float acceptX;
    /** reject call btnX coordinate */
    private float rejectX;
    /** call btn X coordinate */
    private float callBtnX;
    /** call button layout */
    private RelativeLayout callButtonLayout;
    /** rejectCallDirection object */
    private ImageView rejectCallDirection;
    /** acceptCallDirection object */
    private ImageView acceptCallDirection;
    /** animAcceptCall object */
    private AnimationDrawable animAcceptCall;
    /** animRejectCall object */
    private AnimationDrawable animRejectCall;
    /** call btn Animation object */
    private Animation animCallBtn;
    /** to track current animation state */
    private int currentAnimState = ANIM_STATE_IDLE;
    /** flag to track when call btn is dragged to right */
    boolean draggedToAccept;
    /** flag to track when call btn is dragged to left */
    boolean draggedToReject;
    /** to calculate dx */
    private float dx;
    /** save contact object */
    private SaveContactModel saveContact;
    /**
     * avatar background color id(red, yellow, green, etc)
     */
    private int avatarBackgroundColorId;
    /** display name of phone number */
    private String displayName;
    /**
     * Created in onCreate, which runs on the main thread for a service. runOnUiThread posts to it,
     * so listener callbacks and timer work reach the views on that thread.
     */
    private Handler handler;

    /**
     * flag to track if phone no is saved in phonebook
     */
    private boolean isPhoneBook;

    /**
     * Variable containing implementation of {@link RequestListener} to listen to server response to display the incoming
     * caller detail on the overlay popup window.
     */
    private RequestListener<ContactModel> listener = new RequestListener<ContactModel>() {

        // Kept across callbacks. If a later response is null, the earlier contact is passed on
        // again. If there has been no earlier response, it stays null and updateUI falls back to
        // updateUIOnError.
        ContactModel contact = null;

        @Override
        public void onRequestComplete(final Object response) {

            Logger.debug("Holaa timestamp", "showDetail :" + System.currentTimeMillis());

            if (response != null) {
                contact = (ContactModel) response;

                // A caller counts as spam only when it is not in the phone book and the lookup
                // flags it. updateUI applies the spam avatar and the avatar listener checks this
                // flag, so the spam image wins whichever of the two responses arrives first.
                isSpam = !contact.isPhoneBookContact() && contact.isSpammer();

                // isSpamPostSent is reset only in onCreate. The analytics event and the optional
                // social post therefore go out at most once per service instance, even if this
                // callback fires again.
                if (isSpam && !isSpamPostSent) {
                    isSpamPostSent = true;
                    recordSpamerCallEvents();
                    if (Utilities.isFbPostEnabled()) {
                        SocialPostMechanism mechanism = new SocialPostMechanism(App.getInstance().getApplicationContext());
                        mechanism.sendFBPost((byte) 7);
                    }
                }
            }

            // updateUI touches views, so it is posted through the handler instead of running on
            // the callback's thread. The save step below runs directly on the callback's own
            // thread.
            final Runnable updateRunnable = new Runnable() {

                @Override
                public void run() {
                    updateUI(contact);
                }
            };
            runOnUiThread(updateRunnable);

            // The contact is handed over even when it is null. Saving happens here only when both
            // canPerformSave and isMarkedForSave hold. The avatar listener runs the same check
            // after setting the bitmap, so a save marked earlier by the save button can be
            // completed by either callback.
            if (saveContact != null) {
                saveContact.setContact(contact);
                if (saveContact.canPerformSave() && saveContact.isMarkedForSave()) {
                    saveContact.saveContact();
                }
            }
        }

        @Override
        public void onResponseError(final Object response) {

            // On failure only the second line is hidden. The first line keeps the raw number that
            // initializeView set.
            Logger.debug("Holaa timestamp", "showDetail :" + System.currentTimeMillis());
            Logger.info("Contact detail request failed");
            final Runnable updateRunnable = new Runnable() {

                @Override
                public void run() {
                    updateUIOnError();
                }
            };
            runOnUiThread(updateRunnable);
        }
    };

    /**
     * spam indicator holding boolean.
     */
    private boolean isSpam;

    /**
     * spam post sent indicator boolean.
     */
    private boolean isSpamPostSent;

    /**
     * spam text view.
     */
    private TextView mSpamText;
    /**
     * animation constants.
     */
    private static final int ANIM_STATE_IDLE = 1;
    private static final int ANIM_STATE_CALL_BTN_FIRST_TOUCH = 2;
    private static final int ANIM_STATE_CALL_BTN_TOUCH = 3;

    /**
     * last call timestamp text view
     */
    private TextView mLastCallText;

    /**
     * intent of the block call popup service.
     */
    private Intent blockCallPopupIntent;

    /**
     * top parent layout of callPopup for callReceiverService.
     */
    private FrameLayout frameLayout;

    private TextView mCallDetail1TV;
    private TextView mCallDetail2TV;
    private TextView mCallLocationTV;
    private ImageView mAvatarImg;
    private RoundedTextView mDefaultAvatarTextView;
    private ImageView mCloseBtn;
    private ImageView mCallBtn;
    private ImageView mAcceptCallBtn;
    private ImageView mRejectCallBtn;
    private ImageView mSpeakerBtn;
    private ImageView mEndCallBtn;
    private LinearLayout acceptLayout, rejectLayout;
    private ImageView mBlockBtn;
    private ImageView mSaveContactBtn;

    private PublisherAdView mPublisherAdView;

    private LinearLayout mPartnerLinearLayout;
    private TextView mPartnerText1View;
    private TextView mPartnerText2View;
    private ImageView mPartnerImageView;

    /**
     * listener for the actions of the block call dialog.
     */
    private BlockCallDialog.BlockCallDialogActionListener blockCallDialogListener = new BlockCallDialog.BlockCallDialogActionListener() {

        @Override
        public void onDoneClicked() {
            // The blocked state is recorded on the shared CallPresenter before rejectCall.
            // rejectCall removes the overlay, stops the service and asks the presenter to end the
            // call.
            CallPresenter.getInstance().blockState = BlockOrUnblockContactDataController.PhoneNumberState.BLOCKED;
            rejectCall();
        }

        // Cancelling leaves both the call and the overlay as they are.
        @Override
        public void onCancelClicked() {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        final App app = App.getInstance();
        // Raises the app mode to at least MODE_LIGHT while the overlay lives. onDestroy tears down
        // the shared controllers and sets MODE_NONE only if the mode is then still at most
        // MODE_LIGHT.
        if (app.getApplicationMode().getValue() < App.AppMode.MODE_LIGHT.getValue()) {
            app.setApplicationMode(App.AppMode.MODE_LIGHT);
        }
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.handler = new Handler();

        // Screen size is captured once, at creation. windowHeight bounds the vertical drag of the
        // partial popup in GestureListener.onScroll.
        windowWidth = displayMetrics.widthPixels;
        windowHeight = displayMetrics.heightPixels;
        this.saveContact = new SaveContactModel();

        // Sends the post-call popup close action over the local broadcast manager before any new
        // overlay is shown for this call.
        sendCloseMissedCallPopupMessage();
        this.isSpamPostSent = false;
    }

    private void sendCloseMissedCallPopupMessage() {
        Logger.debug(TAG, "Broadcasting message to close postcall popup");
        final Intent intent = new Intent("custom_intent_post_call_pop_up");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Reads the extras incoming_number and call_type. A call_type of true selects incoming
        // behaviour: the number is used as received, and full screen gets drag-to-answer and a
        // block button. A value of false selects outgoing behaviour: the number is normalised and
        // the popup closes itself on a timer.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                phoneNumber = bundle.getString("incoming_number");
                isIncomingScreen = bundle.getBoolean("call_type");
                requestController = RequestController.getInstance();
                // A SecurityException thrown while inflating, wiring or adding the window is
                // logged. isViewAttached is set only after the requests start, so after such a
                // failure it stays false and finishView does not call removeView.
                try {

                    final LayoutInflater mInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);


                    // Both layouts must contain every id that initializeView looks up. Ids used
                    // only in full screen are read only inside isFullCallScreen branches.
                    if (Utilities.isFullCallScreen()) {// full screen
                        view = mInflater.inflate(R.layout.incomimgcall_screen, null);
                    } else {// partial screen
                        view = mInflater.inflate(R.layout.call_screen_popup, null);
                    }

                    // Must run before getLayoutParams. In partial mode getLayoutParams attaches
                    // the drag listener to view, and it does nothing while view is still null.
                    initializeView();
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    windowManager.addView(view, getLayoutParams());

                    // For outgoing calls, the dialled number is normalised with the user's country
                    // code before all three lookups, so they use the same key.
                    if (!isIncomingScreen) {
                        final String contactNumber = Utilities.getNormalizedNumber(phoneNumber, User.getInstance().getCountryCode());
                        final RequestParam param = new RequestParam(
                                new RequestParam.Builder(contactNumber, RequestParam.REQUEST_DETAIL_PB_DB_NWK_FULL, listener)
                                        .setPriority(Request.Priority.IMMEDIATE));
                        requestController.request(param);

                        // Get the avatar of the user from server
                        final RequestParam param2 = new RequestParam(
                                new RequestParam.Builder(contactNumber, RequestParam.REQUEST_AVATAR_FULL, avatarlistener)
                                        .setPriority(Request.Priority.IMMEDIATE));
                        requestController.request(param2);

                        /* Last call info request */
                        CallLogQueryHandler.newInstanceAsync(mLastCallReqListener)
                                .fetchLastCall(contactNumber);
                    } else {
                        // In full screen, incoming calls start in ANIM_STATE_IDLE. This call hides
                        // the accept and reject targets and starts both direction hints pulsing
                        // before the first touch.
                        if (Utilities.isFullCallScreen()) {
                            this.handleUIAnimation();
                        }

                        final RequestParam param = new RequestParam(
                                new RequestParam.Builder(phoneNumber, RequestParam.REQUEST_DETAIL_PB_DB_NWK_FULL, listener)
                                        .setPriority(Request.Priority.IMMEDIATE));
                        requestController.request(param);

                        // Get the avatar of the user from server
                        final RequestParam param2 = new RequestParam(
                                new RequestParam.Builder(phoneNumber, RequestParam.REQUEST_AVATAR_FULL, avatarlistener)
                                        .setPriority(Request.Priority.IMMEDIATE));
                        requestController.request(param2);

                        /* Last call info request */
                        CallLogQueryHandler.newInstanceAsync(mLastCallReqListener)
                                .fetchLastCall(phoneNumber);
                    }

                    // Set only after addView and the requests have gone out. finishView and the
                    // gesture code test this flag before touching the window.
                    isViewAttached = true;

                    // Outgoing overlays close themselves after 10000 ms, and finishView(true) also
                    // stops the service. If the user closed the popup earlier, finishView finds
                    // view null and only calls stopSelf again.
                    if (!isIncomingScreen) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug("close view OUTGOING call", 2112);
                                finishView(true);
                            }
                        }, 10000);
                    }

                } catch (final SecurityException e) {
                    Logger.error(e.getMessage(), e);
                }
            } else {
                Logger.info("CallReceibverService onStartCommand bundle is NULL");
            }
        } else {
            Logger.info("CallReceibverService onStartCommand intent is NULL");
        }

        // START_STICKY lets the system recreate the service after it is killed. A restart with a
        // null intent only logs, through the branches above.
        return Service.START_STICKY;
    }

    @SuppressWarnings("deprecation")
    private int getWindowType() {
        // Devices whose manufacturer string contains either name in the check get TYPE_TOAST.
        // Others get TYPE_SYSTEM_ERROR when PlatformUtilities.isVersion21orAbove21() holds, and
        // TYPE_SYSTEM_ALERT otherwise. Lowercasing with Locale.ENGLISH keeps the substring test
        // independent of the device locale.
        int windowType = 0;
        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")
                || Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("xiaomi")) {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
            Logger.debug("device is samsung or xiaomi:: " + Build.MANUFACTURER, 2112);
        } else if (PlatformUtilities.isVersion21orAbove21()) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            Logger.debug("device is not samsung not xiaomi:: " + Build.MANUFACTURER, 2112);
        }
        return windowType;
    }

    /**
     * initializes the views
     */
    private void initializeView() {
        this.mCallDetail1TV = (TextView) this.view.findViewById(R.id.call_detail_1);
        // The raw number shows until updateUI either replaces it with the contact name or keeps it
        // and adds the name below.
        this.mCallDetail1TV.setText(this.phoneNumber);
        this.mCallDetail2TV = (TextView) this.view.findViewById(R.id.call_detail_2);
        this.mCallLocationTV = (TextView) this.view.findViewById(R.id.call_location);
        this.mCloseBtn = (ImageView) this.view.findViewById(R.id.call_btn_close);
        this.mAvatarImg = (ImageView) this.view.findViewById(R.id.call_contact_image);
        this.mDefaultAvatarTextView = (RoundedTextView) this.view.findViewById(R.id.default_avatar_textview);

        // The colour is picked per number by DetailController. setAvatarWithName reuses it, so the
        // name avatar matches the placeholder's background.
        this.avatarBackgroundColorId = DetailController.getInstance().getAvatarChooserColor(this.phoneNumber);
        this.mAvatarImg.setBackgroundColor(this.avatarBackgroundColorId);

        if (Utilities.isFullCallScreen()) {
            this.mAvatarImg.setImageResource(R.drawable.search_avtar);
        } else {
            this.mAvatarImg.setImageResource(R.drawable.avtar);
        }

        // CENTER keeps the placeholder drawable at its own size. A real avatar and the spam image
        // switch the scale type to CENTER_CROP later.
        this.mAvatarImg.setScaleType(ImageView.ScaleType.CENTER);

        this.mSpamText = (TextView) this.view.findViewById(R.id.tv_spam);
        this.mLastCallText = (TextView) this.view.findViewById(R.id.tv_last_call);

        this.mPartnerLinearLayout = (LinearLayout) this.view.findViewById(R.id.partner_linear_layout);
        this.mPartnerText1View = (TextView) this.view.findViewById(R.id.partner_text1);
        this.mPartnerText2View = (TextView) this.view.findViewById(R.id.partner_text2);
        this.mPartnerImageView = (ImageView) this.view.findViewById(R.id.partner_logo);

        this.mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Logger.info("close button clicked");
                finishView(true);
            }
        });

        // Full-screen setup also calls initilizeCallBtnsLayout, the only place where mCallBtn and
        // the direction animations are assigned. Partial mode never reaches the code that uses
        // them.
        if (Utilities.isFullCallScreen()) {// full screen
            initializeViewForFullScreen();
        }

        // Only full-screen incoming calls get the block button. A tap opens BlockCallDialog
        // through startBlockPopupService, and its Done action rejects the call.
        if (isIncomingScreen && Utilities.isFullCallScreen()) {
            // full screen incoming call
            this.mBlockBtn = (ImageView) this.view.findViewById(R.id.calling_block_contact);
            this.mBlockBtn.setVisibility(View.VISIBLE);
            this.mBlockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startBlockPopupService();
                }
            });
        }
    }

    /**
     * initializes the view for full screen
     */
    private void initializeViewForFullScreen() {
        this.mSpeakerBtn = (ImageView) this.view.findViewById(R.id.calling_speaker_btn);
        // Picks the initial speaker icon from the ringer or speakerphone state before any tap.
        setSpeakerView();
        this.mSpeakerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                speakerBtnClicked();
            }
        });

        this.mSaveContactBtn = (ImageView) this.view.findViewById(R.id.calling_save_contact);
        // Starts hidden. updateUI shows it only for numbers that are not in the phone book.
        this.mSaveContactBtn.setVisibility(View.GONE);
        initilizeCallBtnsLayout();

        this.mSaveContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hidden on tap so it cannot be pressed twice. saveContact either saves now or
                // marks the save as pending for the lookup listeners to finish.
                mSaveContactBtn.setVisibility(View.GONE);
                saveContact();
            }
        });
    }

    /**
     * LayoutParams according to the types of window.
     *
     * @return layout params for the overlay window
     */
    private WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = null;
        // Full screen uses an opaque window covering the display at y 0. Partial mode uses a
        // full-width window that wraps its height, may extend past screen bounds, and starts at
        // the y stored under the preference key y, which finishView writes. FLAG_NOT_FOCUSABLE
        // plus FLAG_NOT_TOUCH_MODAL let key input and touches outside the window reach the app
        // underneath.
        if (Utilities.isFullCallScreen()) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    getWindowType(),
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.OPAQUE);
            params.y = 0;
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    getWindowType(),
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // The gesture listener keeps this exact params object, edits its x and y, and passes
            // it to updateViewLayout. Each call of getLayoutParams in partial mode therefore
            // attaches a fresh listener bound to the new object.
            attachTouchListener(params);
            params.y = AppPreferences.getInt("y", 0);
        }
        // START and TOP gravity makes x and y offsets from the top-left corner, which the drag
        // clamping and onUp rely on.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        return params;
    }

    /**
     * ATTACHES THE TOUCH FUNCTION
     *
     * @param params
     */
    private void attachTouchListener(final WindowManager.LayoutParams params) {
        if (view != null) {
            // The gesture detector sees every event first. An ACTION_UP it does not consume goes
            // to onUp, which decides between dismissing and snapping back; this covers the end of
            // a slow drag, a plain tap, or a fling that onFling rejects.
            view.setOnTouchListener(new View.OnTouchListener() {

                final Context context = App.getInstance().getApplicationContext();
                private final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener(params));

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    final boolean gesture_result = gestureDetector.onTouchEvent(event);
                    if (!gesture_result) {
                        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                            return onUp(event, params);
                        } else {
                            return gesture_result;
                        }
                    } else {
                        return gesture_result;
                    }
                }
            });
        }

    }

    /**
     * Moves the partial popup with single-axis drags and dismisses it on a fast horizontal fling.
     * The first scroll event after onDown fixes the axis for the rest of the gesture. Distances
     * are in pixels and velocities in pixels per second, as GestureDetector reports them.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        private static final int SCROLL_NONE = 0;
        private static final int SCROLL_H = 1;
        private static final int SCROLL_V = 2;

        private static final int SWIPE_MAX_OFF_PATH = 250;

        private int currentScroll;
        private int initialX, initialY, tempY;
        private WindowManager.LayoutParams params;

        public GestureListener(final WindowManager.LayoutParams mparams) {
            this.params = mparams;
        }

        @Override
        public boolean onDown(final MotionEvent event) {
            // Records where the window was when the finger went down. Returning true makes the
            // touch listener report ACTION_DOWN as consumed; without that, the view would get no
            // further events of the gesture.
            this.initialX = params.x;
            initialY = params.y;
            this.currentScroll = SCROLL_NONE;
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

            if ((e1 != null) && (e2 != null)) {
                if (view != null && isViewAttached && windowManager != null) {
                    if (currentScroll == SCROLL_NONE) {

                        // The first scroll only chooses the axis and does not move the window. For
                        // example, distanceX −12 and distanceY 4 lock the gesture to horizontal.
                        if (Math.abs(distanceX) > Math.abs(distanceY))
                            currentScroll = SCROLL_H;
                        else
                            currentScroll = SCROLL_V;
                        return true;

                    } else if (currentScroll == SCROLL_H) {
                        // onUp resets x to 0, so initialX is normally 0 here and both branches
                        // give x = e2.rawX − e1.rawX. For example, a drag from 500 to 300 gives
                        // −200.
                        if (e1.getRawX() < e2.getRawX()) {
                            params.x = (int) (e2.getRawX() - e1.getRawX());
                        } else {
                            params.x = this.initialX - (int) (e1.getRawX() - e2.getRawX());
                        }
                    } else if (currentScroll == SCROLL_V) {
                        // Vertical position is clamped to 0 through windowHeight − view height.
                        // For example, windowHeight 1920, view height 400, initialY 1400 and a 300
                        // px drag down give 1700, which is clamped to 1520.
                        if (e1.getRawY() < e2.getRawY()) {
                            tempY = initialY + (int) (e2.getRawY() - e1.getRawY());
                            if (tempY < windowHeight - view.getHeight()) {
                                params.y = tempY;
                            } else {
                                params.y = windowHeight - view.getHeight();
                            }
                        } else {
                            tempY = initialY - (int) (e1.getRawY() - e2.getRawY());
                            if (tempY > 0) {
                                params.y = tempY;
                            } else {
                                params.y = 0;
                            }
                        }

                    }
                    // Reached for every axis-locked scroll, so the window follows the finger event
                    // by event.
                    windowManager.updateViewLayout(view, params);
                }
                return true;
            }
            return false;
        }

        // dismiss on horizontal swipe
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

            if ((e1 != null) && (e2 != null)) {
                boolean fastEnough = false;

                // Any fling faster than 100 px/s vertically is rejected outright, so only
                // near-horizontal flings can dismiss. A rejected fling's ACTION_UP still reaches
                // onUp.
                if (Math.abs(velocityY) > GestureListener.SWIPE_THRESHOLD_VELOCITY) {// scrolling vertical
                    Logger.debug("onfling::::velocityY:" + velocityY, 2112);
                    return false;
                }

                // A positive value means a leftward fling. For example, x 400 to x 200 gives 200,
                // which is past the 120 px minimum, so the popup closes if |velocityX| is above
                // 100. A rightward fling of the same size gives −200 and closes it too.
                final float flingDistance = e1.getX() - e2.getX();

                if (Math.abs(velocityX) > GestureListener.SWIPE_THRESHOLD_VELOCITY) {
                    fastEnough = true;
                }

                if (flingDistance > GestureListener.SWIPE_MIN_DISTANCE && fastEnough) {
                    finishView(true);
                    return true;
                }

                if (flingDistance < -GestureListener.SWIPE_MIN_DISTANCE && fastEnough) {
                    finishView(true);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Finishes the view when it was dragged more than half out of the screen, otherwise moves it back.
     *
     * @return always true
     */
    private boolean onUp(final MotionEvent event, final WindowManager.LayoutParams params) {

        // Judges only the horizontal offset and keeps y. For x < 0, the popup closes once more
        // than half its width is off the left edge: with width 1000, x −600 gives 400 < 500 and
        // closes, while x −300 gives 700 and snaps back to 0. For x ≥ 0 the test is width − x <
        // width/2, so x 600 closes and x 0 snaps back.
        if (view != null && isViewAttached && windowManager != null) {
            final int x_screen_pos = params.x;
            if (x_screen_pos < 0) {
                final int view_width = view.getWidth();

                if (x_screen_pos + view_width < view_width / 2) {
                    // finishView
                    finishView(true);
                } else {
                    params.x = 0;
                    windowManager.updateViewLayout(view, params);
                }
            } else {
                final int view_width = view.getWidth();

                if (view_width - x_screen_pos < view_width / 2) {
                    // finishView
                    finishView(true);
                } else {
                    params.x = 0;
                    windowManager.updateViewLayout(view, params);
                }
            }
        }
        return true;
    }

    /**
     * Runs only from the full-screen setup. The incoming branch wires drag-to-answer. The else
     * branch, reached by full-screen outgoing calls, hides the slider and both targets and shows
     * an end-call button instead.
     */
    private void initilizeCallBtnsLayout() {
        this.acceptLayout = (LinearLayout) view.findViewById(R.id.acceptLayout);
        this.rejectLayout = (LinearLayout) view.findViewById(R.id.rejectLayout);

        this.mCallBtn = (ImageView) view.findViewById(R.id.call_button);
        this.callButtonLayout = (RelativeLayout) view.findViewById(R.id.incomingCallButtonsLayout);
        final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) this.mCallBtn.getLayoutParams();
        // The slider starts centred. The touch listener removes CENTER_IN_PARENT to place it by
        // leftMargin, and resetCallBtnMove adds the rule back.
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.mCallBtn.setLayoutParams(rlp);

        this.acceptCallDirection = (ImageView) view.findViewById(R.id.accept_call_direction);
        // The hint image's drawable must be an AnimationDrawable, or this cast throws. The same
        // holds for the reject hint below.
        this.animAcceptCall = (AnimationDrawable) this.acceptCallDirection.getDrawable();

        this.rejectCallDirection = (ImageView) view.findViewById(R.id.reject_call_direction);
        this.animRejectCall = (AnimationDrawable) this.rejectCallDirection.getDrawable();

        // The zoom plays on the first touch. Its end sets ANIM_STATE_CALL_BTN_TOUCH, in which
        // handleUIAnimation changes nothing until a release resets the state to idle.
        this.animCallBtn = AnimationUtils.loadAnimation(App.getInstance(), R.anim.call_zoom);
        this.animCallBtn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                mCallBtn.setImageResource(R.drawable.calling_call_circle_icon);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                currentAnimState = ANIM_STATE_CALL_BTN_TOUCH;
                handleUIAnimation();
            }
        });

        if (isIncomingScreen && Utilities.isFullCallScreen()) {
            // Full screen
            this.mAcceptCallBtn = (ImageView) view.findViewById(R.id.accept_call_botton);
            this.mRejectCallBtn = (ImageView) view.findViewById(R.id.reject_call_botton);

            this.mCallBtn.setOnTouchListener(callBtnTouchListener);

            this.mBlockBtn = (ImageView) this.view.findViewById(R.id.calling_block_contact);

            this.mBlockBtn.setVisibility(View.VISIBLE);
            this.mBlockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startBlockPopupService();
                }
            });

        } else { // parial screen
            this.acceptLayout.setVisibility(View.GONE);
            this.rejectLayout.setVisibility(View.GONE);
            this.mCallBtn.setVisibility(View.GONE);
            this.mEndCallBtn = (ImageView) view.findViewById(R.id.end_call_botton);
            this.mEndCallBtn.setVisibility(View.VISIBLE);
            final View endCallButtonLayout = view.findViewById(R.id.end_call_botton_layout);
            endCallButtonLayout.setVisibility(View.VISIBLE);
            endCallButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // finishView runs first. rejectCall calls it again, finds view null and only
                    // requests stopSelf once more before the presenter ends the call.
                    finishView(true);
                    rejectCall();
                }
            });

        }
    }

    private RequestListener<AvatarModel> avatarlistener = new RequestListener<AvatarModel>() {

        // A field, so a null or non-avatar response keeps any bitmap from an earlier callback for
        // both the display and the save.
        Bitmap contactAvatar = null;

        @Override
        public void onRequestComplete(final Object response) {
            // A known spammer's image replaces any received avatar. Returning here also skips the
            // layout refresh and the avatar hand-off to saveContact for this callback.
            if (isSpam) {
                CallReceiverService.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            setSpamAvatar();
                            view.invalidate();
                        }
                    }
                });
                return;
            }

            if (response != null && response instanceof AvatarModel) {
                final AvatarModel contact = (AvatarModel) response;
                contactAvatar = contact.getBitmap();
            }

            if (view != null) {
                CallReceiverService.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactAvatar != null) {
                            mAvatarImg.setVisibility(View.VISIBLE);
                            mDefaultAvatarTextView.setVisibility(View.GONE);
                            mAvatarImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            mAvatarImg.setImageBitmap(contactAvatar);
                        } else {
                            // With no bitmap, the name avatar is shown only if updateUI has
                            // already set displayName. Otherwise the placeholder from
                            // initializeView stays.
                            if (!(Utilities.isEmpty(displayName))) {
                                setAvatarWithName();
                            }
                        }
                    }
                });
            }

            try {
                // Schedules the delayed layout refresh for incoming calls. Any exception is
                // printed and does not stop the save step below.
                refreshUI();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Same save rule as in the contact listener: save only when the model can save and a
            // save was requested.
            if (saveContact != null) {
                saveContact.setContactAvatar(contactAvatar);
                if (saveContact.canPerformSave() && saveContact.isMarkedForSave()) {
                    saveContact.saveContact();
                }
            }
        }

        @Override
        public void onResponseError(final Object response) {
            // If the avatar fails but the caller is already known to be spam, the spam image is
            // still applied.
            CallReceiverService.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSpam) {
                        setSpamAvatar();
                    }
                }
            });
        }
    };

    private void callBtnPressed() {

        // Only the idle state moves to first-touch. A touch-down while the zoom runs or during a
        // drag keeps the current state, so the zoom does not restart.
        if (currentAnimState == ANIM_STATE_IDLE) {
            currentAnimState = ANIM_STATE_CALL_BTN_FIRST_TOUCH;
        }

        handleUIAnimation();

        // Records screen x positions for the release and move tests: the accept target's left
        // edge, the reject target's right edge and the slider's left edge. dx is reset to 0 and
        // not changed anywhere else in this class, so the thresholds are the raw edges.
        final int[] location = new int[2];
        mAcceptCallBtn.getLocationOnScreen(location);
        this.acceptX = location[0];

        mRejectCallBtn.getLocationOnScreen(location);
        this.rejectX = location[0] + mRejectCallBtn.getWidth();

        mCallBtn.getLocationOnScreen(location);
        this.callBtnX = location[0];

        this.draggedToAccept = false;
        this.draggedToReject = false;

        this.callBtnWidth = mCallBtn.getWidth();
        this.dx = 0;
        Logger.info("dx:::" + dx + ":callBtnX:" + callBtnX + ":callBtnWidth:" + callBtnWidth + ":mCallBtn.getWidth() :" + mCallBtn.getWidth());
    }

    private void draggedToAcceptCall() {
        // The accept and reject highlights exclude each other: setting one clears the other's flag
        // and image.
        this.draggedToAccept = true;
        mAcceptCallBtn.setImageResource(R.drawable.calling_accept_pressed);
        if (this.draggedToReject) {
            this.draggedToReject = false;
            mRejectCallBtn.setImageResource(R.drawable.calling_reject_normal);
        }
    }

    private void draggedToRejectCall() {
        this.draggedToReject = true;
        mRejectCallBtn.setImageResource(R.drawable.calling_reject_pressed);
        if (this.draggedToAccept) {
            this.draggedToAccept = false;
            mAcceptCallBtn.setImageResource(R.drawable.calling_accept_normal);
        }
    }

    private void resetCallButtons() {
        Logger.debug("CAllReceiverService", "CHECK == > resetCallButtons is called");
        // Restores the slider's visibility as well. handleBtnOnMove hides the slider by alpha and
        // never by visibility.
        this.mCallBtn.setVisibility(View.VISIBLE);
        this.draggedToReject = false;
        mRejectCallBtn.setImageResource(R.drawable.calling_reject_normal);
        this.draggedToAccept = false;
        mAcceptCallBtn.setImageResource(R.drawable.calling_accept_normal);
    }

    private void rejectCall() {
        // The overlay is removed and stopSelf requested before processEndCall. stopSelf does not
        // end this method, so the presenter call still runs with the stored number.
        finishView(true);
        final Context context = App.getInstance().getApplicationContext();
        CallPresenter.getInstance().processEndCall(context, this.phoneNumber);
    }

    private void acceptCall() {
        // Answers by sending a headset-hook key-up as an ordered media-button broadcast. Only
        // receivers holding CALL_PRIVILEGED receive it. Any exception from sending is ignored, and
        // the overlay is already gone by then.
        finishView(true);
        final Intent btn = new Intent(Intent.ACTION_MEDIA_BUTTON);
        final KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        btn.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        try {
            getApplicationContext().sendOrderedBroadcast(btn, "android.permission.CALL_PRIVILEGED");
        } catch (final Exception e) {
        }
    }

    /**
     * Removes the overlay view.
     *
     * @param stop whether the service should stop itself as well
     */
    private void finishView(final boolean stop) {
        Logger.info("CallReceiver Service : finishView start");
        // isViewAttached is cleared first, so only the first call after attachment removes the
        // window. Later calls only log and, if stop is set, call stopSelf.
        if (view != null && isViewAttached) {
            isViewAttached = false;
            // The partial popup's final y is stored so that getLayoutParams opens the next popup
            // at the same height.
            if (!Utilities.isFullCallScreen()) {
                AppPreferences.putInt(
                        "y",
                        ((WindowManager.LayoutParams) view.getLayoutParams()).y);
            }

            Logger.info("CallReceiver Service : finishView: view is NOT null");
            windowManager.removeView(view);
            // Both fields are nulled so that later callbacks, which test view or windowManager for
            // null, skip their UI work.
            view = null;
            windowManager = null;
        } else {
            Logger.info("CallReceiver Service : finishView: view is  NULL");
        }

        if (stop) {
            stopSelf();
        }
        Logger.info("CallReceiver Service : finishView end");
    }

    private void handleBtnOnMove(final float x) {
        // Moves the slider to left margin x, keeping the top margin saved at touch-down. It turns
        // transparent once its right edge reaches acceptX or its left edge reaches rejectX. For
        // example, callBtnX 300, width 150 and acceptX 600: x 460 hides it, x 400 shows it. On the
        // accept side it returns before updating the layout, so the slider stays at its last drawn
        // spot.
        if (x > this.callBtnX) {
            if (x + this.callBtnWidth >= this.acceptX) {
                mCallBtn.setAlpha(0);
                return;
            } else {
                mCallBtn.setAlpha(255);
            }
        } else if (x < this.callBtnX) {
            if (x <= this.rejectX) {
                mCallBtn.setAlpha(0);
            } else {
                mCallBtn.setAlpha(255);
            }
        }
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCallBtn.getLayoutParams();
        layoutParams.leftMargin = (int) x;
        layoutParams.topMargin = this.callBtnTopMargin;
        mCallBtn.setLayoutParams(layoutParams);
        this.callButtonLayout.invalidate();
    }

    private void resetCallBtnMove() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCallBtn.getLayoutParams();
        // Re-centres the slider after a release that neither answers nor rejects.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mCallBtn.setLayoutParams(layoutParams);
        this.callButtonLayout.invalidate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A save still marked pending is attempted here without checking canPerformSave.
        // finishView(false) then removes the window without requesting stopSelf again.
        if (saveContact != null && saveContact.isMarkedForSave()) {
            saveContact.saveContact();
        }
        finishView(false);
        final App app = App.getInstance();
        // The shared request and detail controllers are torn down, and the mode dropped to
        // MODE_NONE, only while the mode is still at most MODE_LIGHT.
        if (app.getApplicationMode().getValue() <= App.AppMode.MODE_LIGHT.getValue()) {
            if (this.requestController != null) {
                this.requestController.onDestroy();
            }
            DetailController.getInstance().onDestroy();
            app.setApplicationMode(App.AppMode.MODE_NONE);
        }
        listener = null;
        avatarlistener = null;
    }

    private void recordSpamerCallEvents() {
        // Logs one analytics event under the spam_events category with fixed action and label
        // strings.
        final String eventLabel = "labels_spam";
        final String eventAction = "actions_spam";
        Utilities.recordEvent("spam_events", eventAction, eventLabel);
    }

    private void showBrandingImage(final String provider) {
        // Fetches the branding image on a new thread and fills the partner strip on the main
        // thread. The brand name comes from the stored branding_fetch_url: the text after the last
        // slash, up to the first dot. For example, a value ending in /brand.png gives brand.
        // Incoming callers whose provider contains that name get R.string.call_from_smart. All
        // others trigger a lookup of the user's own number.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ProviderBrandingService().getBrandingImage(new ProviderBrandingService.BradingImageListener() {
                    @Override
                    public void brandingImageRequestFailed(final AppServiceError error) {
                        CallReceiverService.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null) {
                                    Logger.info("BRAND BITMAP RETRIEVING ERROR - ERROR NOT NULL");
                                } else {
                                    Logger.info("BRAND BITMAP RETRIEVING ERROR - ERROR NULL");
                                }
                                if (view != null) {
                                    mPartnerLinearLayout.setVisibility(View.GONE);
                                    view.invalidate();
                                }
                            }
                        });
                    }

                    @Override
                    public void brandingImageReceived(final Bitmap bitmap) {

                        CallReceiverService.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    Logger.info("BRAND BITMAP IS PRESENT");
                                    final String url = AppPreferences.getString("branding_fetch_url");
                                    String providerName = null;
                                    try {
                                        if (!(Utilities.isEmpty(url))) {
                                            // If no dot follows the last slash, indexOf returns −1
                                            // and substring throws. The error is logged and
                                            // providerName stays null, so the strip is left
                                            // unchanged.
                                            final String urlTemp = url.substring(url.lastIndexOf('/') + 1);
                                            providerName = urlTemp.substring(0, urlTemp.indexOf('.'));
                                        }
                                    } catch (final IndexOutOfBoundsException e) {
                                        Logger.error(e.getMessage());
                                    }
                                    if (view != null && !(Utilities.isEmpty(providerName))) {
                                        // Case-insensitive containment test with Locale.US. For
                                        // example, a provider string containing Brand Mobile
                                        // matches brand.
                                        if (isIncomingScreen && !(Utilities.isEmpty(provider)) && provider.toLowerCase(Locale.US).indexOf(providerName.toLowerCase(Locale.US)) != -1) {
                                            mPartnerText1View.setText(R.string.call_from_smart);
                                            mPartnerText2View.setVisibility(View.VISIBLE);
                                            mPartnerLinearLayout.setVisibility(View.VISIBLE);
                                            mPartnerImageView.setImageBitmap(bitmap);
                                            view.invalidate();
                                        } else {
                                            // Looks up the user's own number, not the caller's.
                                            // The user's provider decides between the
                                            // powered_by_smart and switch_to_smart texts.
                                            final String contactNumber = Utilities.getNormalizedNumber(User.getInstance()
                                                    .getPhoneNumber(), User.getInstance()
                                                    .getCountryCode());
                                            final String brandName = providerName;
                                            final RequestParam param = new RequestParam(
                                                    new RequestParam.Builder(contactNumber, RequestParam.REQUEST_DETAIL_DB_NWK, new RequestListener<ContactModel>() {

                                                        @Override
                                                        public void onRequestComplete(final Object response) {
                                                            int text = R.string.switch_to_smart;
                                                            if (response != null) {
                                                                final ContactModel contactModel = (ContactModel) response;
                                                                final String contactProvider = contactModel.getProvider();
                                                                if (!(Utilities.isEmpty(contactProvider)) && contactProvider.toLowerCase(Locale.US).indexOf(brandName.toLowerCase(Locale.US)) != -1) {
                                                                    text = R.string.powered_by_smart;
                                                                }
                                                            }
                                                            final int finalTextId = text;
                                                            CallReceiverService.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (view != null) {
                                                                        mPartnerText1View.setText(finalTextId);
                                                                        // The second partner line is shown only with the
                                                                        // switch_to_smart text and hidden with
                                                                        // powered_by_smart.
                                                                        if (finalTextId == R.string.switch_to_smart) {
                                                                            mPartnerText2View.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            mPartnerText2View.setVisibility(View.GONE);
                                                                        }
                                                                        mPartnerImageView.setImageBitmap(bitmap);
                                                                        mPartnerLinearLayout.setVisibility(View.VISIBLE);
                                                                        view.invalidate();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onResponseError(final Object response) {
                                                            // A failed lookup of the user's number falls back to
                                                            // the switch_to_smart text, with the second line
                                                            // shown.
                                                            CallReceiverService.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (view != null) {
                                                                        mPartnerText1View.setText(R.string.switch_to_smart);
                                                                        mPartnerText2View.setVisibility(View.VISIBLE);
                                                                        mPartnerImageView.setImageBitmap(bitmap);
                                                                        mPartnerLinearLayout.setVisibility(View.VISIBLE);
                                                                        view.invalidate();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    })
                                                            .setPriority(Request.Priority.IMMEDIATE));
                                            requestController.request(param);

                                        }
                                    }
                                } else {
                                    Logger.info("BRAND BITMAP IS NULL");
                                    if (view != null) {
                                        mPartnerLinearLayout.setVisibility(View.GONE);
                                        view.invalidate();
                                    }
                                }
                            }
                        });
                    }

                });
            }
        }).start();
    }

    private String getCallTimeString(final long callTime) {
        // Builds an abbreviated relative span, such as a few hours ago, measured from the current
        // time with minute resolution. callTime must be in epoch milliseconds.
        return DateUtils.getRelativeTimeSpanString(callTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    private void setAvatarWithName() {
        // Swaps the image for the RoundedTextView, which gets the same per-number background
        // colour and the full display name.
        this.mAvatarImg.setVisibility(View.GONE);
        this.mDefaultAvatarTextView.setVisibility(View.VISIBLE);
        this.mDefaultAvatarTextView.setBgColor(this.avatarBackgroundColorId);
        this.mDefaultAvatarTextView.setText(this.displayName);
    }

    private void setSpamAvatar() {
        this.mAvatarImg.setVisibility(View.VISIBLE);
        this.mDefaultAvatarTextView.setVisibility(View.GONE);
        if (Utilities.isFullCallScreen()) {// full screen
            this.mAvatarImg.setImageResource(R.drawable.spam);
        } else {// partial screen
            this.mAvatarImg.setImageResource(R.drawable.spam);
        }
        // CENTER_CROP fills the avatar frame with the spam image.
        this.mAvatarImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void refreshUI() {

        // After 550 ms on a one-shot Timer thread, posts to the main looper. For incoming calls
        // with the window still attached, it reapplies fresh params from getLayoutParams. That
        // resets x to 0 and, in partial mode, restores the saved y and attaches a new drag
        // listener.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (isIncomingScreen && windowManager != null && view != null) {
                            windowManager.updateViewLayout(view, getLayoutParams());
                            view.invalidate();
                        }
                    }
                });

            }
        }, 550);

    }

    /**
     * Shows the time of the last call with this number.
     */
    private QueryHandler.QueryListener mLastCallReqListener = new QueryHandler.QueryListener() {

        @Override
        public void onDataFetched(final Cursor cursor) {
            // Reads only the first row's date column, in whatever order fetchLastCall returns. An
            // empty or null cursor leaves the last-call text unchanged. Any non-null cursor is
            // closed on this thread, and the UI runnable uses only the formatted string.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final long callTime = cursor.getLong(cursor.getColumnIndex("date"));
                final String timeString = getCallTimeString(callTime);
                if (!Utilities.isEmpty(timeString)) {
                    CallReceiverService.this.runOnUiThread(new Runnable() {
                        @Override
                        @SuppressLint("StringFormatInvalid")
                        public void run() {
                            mLastCallText.setText(getString(R.string.last_call_timestamp, timeString));
                        }
                    });
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    };

    private void updateUI(final ContactModel contact) {

        try {
            // Phone-book contacts show the name on top and the number below. Other contacts that
            // have a lookup name swap the order: the number goes on top at the secondary text size
            // and the name below at the primary size. With no name, the second line is hidden.
            if (contact != null && this.view != null) {
                if (contact.isPhoneBookContact()) {
                    this.displayName = contact.getDisplayName();
                    this.mCallDetail1TV.setText(this.displayName);
                    this.mCallDetail2TV.setText(this.phoneNumber);
                    isPhoneBook = true;
                } else {
                    this.displayName = contact.getDisplayName();
                    if (!(Utilities.isEmpty(this.displayName))) {
                        this.mCallDetail1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, CallReceiverService.this.getResources()
                                .getDimension(R.dimen.call_secondary_text_size));
                        this.mCallDetail1TV.setText(this.phoneNumber);
                        this.mCallDetail2TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, CallReceiverService.this.getResources()
                                .getDimension(R.dimen.call_primary_text_size));
                        this.mCallDetail2TV.setText(this.displayName);
                    } else {
                        this.mCallDetail2TV.setVisibility(View.GONE);
                    }
                    isPhoneBook = false;
                    // Only callers not in the phone book get the full-screen save button.
                    if (Utilities.isFullCallScreen()) {
                        this.mSaveContactBtn.setVisibility(View.VISIBLE);
                    }
                }
                // Shows the provider text only when Utilities.getProviderInfo returns a non-empty
                // value; otherwise the layout's default text stays.
                final String providerName = Utilities.getProviderInfo(contact);
                if (!(Utilities.isEmpty(providerName))) {
                    this.mCallLocationTV.setText(providerName);
                }
                // Each successful lookup starts a branding fetch with the caller's provider, which
                // decides between the incoming-partner and own-provider texts.
                showBrandingImage(contact.getProvider());
                if (isSpam) {
                    setSpamAvatar();
                    // The spam line includes the contact's block count. Full screen shows the text
                    // view, while the partial layout reveals its whole spam detail block.
                    this.mSpamText.setText(App.getInstance().getApplicationContext()
                            .getString(R.string.call_screen_spam_text, contact.getBlockCount()));
                    if (Utilities.isFullCallScreen()) {// full screen
                        this.mSpamText.setVisibility(View.VISIBLE);
                    } else {// partial screen
                        final RelativeLayout spamDetailLayout = (RelativeLayout) this.view.findViewById(R.id.spam_detail_layout);
                        spamDetailLayout.setVisibility(View.VISIBLE);
                    }
                }
                //show Ad if present
                final AdsProvider adController = AdsProvider.getInstance();
                // The ad is placed into the layout's frameLayout container only after a successful
                // contact lookup. Any exception in this method is logged and swallowed.
                adController.showNativeBanner("callpopup-bottom", (FrameLayout) view.findViewById(R.id.frameLayout));
            } else {
                // A null contact, or a view already removed, falls back to the error display.
                // Exceptions from any step above are logged and not rethrown.
                updateUIOnError();
            }
        } catch (final Exception e) {
            Logger.error(e.getMessage(), e);
        }
    }

    private void updateUIOnError() {
        // Leaves only the first line, which holds the raw number unless updateUI changed it
        // earlier.
        this.mCallDetail2TV.setVisibility(View.GONE);
        if (this.view != null)
            this.view.invalidate();
    }

    private void setSpeakerView() {
        // For incoming calls the icon follows the ringer: a normal ringer shows
        // calling_speaker_silent, any other mode shows calling_speaker. For outgoing calls it
        // follows the speakerphone state.
        if (this.isIncomingScreen) {
            final AudioManager audioManager = (AudioManager) App.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                this.mSpeakerBtn.setImageResource(R.drawable.calling_speaker_silent);
            } else {
                this.mSpeakerBtn.setImageResource(R.drawable.calling_speaker);
            }
        } else {
            final AudioManager audioManager = (AudioManager) App.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isSpeakerphoneOn()) {
                this.mSpeakerBtn.setImageResource(R.drawable.calling_speaker);
            } else {
                this.mSpeakerBtn.setImageResource(R.drawable.calling_speaker_off);
            }
        }
    }

    private void saveContact() {
        // Saves at once if the model can. Otherwise it marks the save as pending, and the contact
        // or avatar listener, or onDestroy, completes it.
        if (saveContact != null) {
            if (saveContact.canPerformSave()) {
                saveContact.saveContact();
            } else {
                saveContact.markSavePending(true);
            }
        }
    }

    private void speakerBtnClicked() {
        if (this.isIncomingScreen) {
            speakerBtnClickedForIncomingCall();
        } else {
            speakerBtnClickedForOutgoingCall();
        }
    }

    private void speakerBtnClickedForIncomingCall() {

        final AudioManager audioManager = (AudioManager) App.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Toggles the ringer between normal and silent and shows the new state's icon dimmed to
        // alpha 50 of 255. The button is then disabled, so the ringer can be switched only once
        // per overlay.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            final Drawable d = this.getResources()
                    .getDrawable(R.drawable.calling_speaker);
            d.setAlpha(50);
            this.mSpeakerBtn.setImageDrawable(d);
        } else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            final Drawable d = this.getResources()
                    .getDrawable(R.drawable.calling_speaker_silent);
            d.setAlpha(50);
            this.mSpeakerBtn.setImageDrawable(d);
        }

        this.mSpeakerBtn.setEnabled(false);
    }

    private void speakerBtnClickedForOutgoingCall() {
        final AudioManager audioManager = (AudioManager) App.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Toggles the speakerphone and shows the icon for the new state. The button stays enabled.
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
            this.mSpeakerBtn.setImageResource(R.drawable.calling_speaker_off);
        } else {
            audioManager.setSpeakerphoneOn(true);
            this.mSpeakerBtn.setImageResource(R.drawable.calling_speaker);
        }
    }

    private void runOnUiThread(final Runnable runnable) {
        // Always posts, even when already on the main thread, so the runnable runs on a later turn
        // of the main loop.
        this.handler.post(runnable);
    }

    /**
     * shows the dialog to block unwanted calls when incoming screen is shown.
     */
    public void startBlockPopupService() {

        // Passes displayName under the call_count key and isPhoneBook from updateUI. Before the
        // contact lookup returns, these are still null and false.
        Logger.info("startBlockPopupService: phoneNo: " + phoneNumber);
        final Bundle bundle = new Bundle();
        bundle.putString("phone_number", phoneNumber);
        bundle.putString("call_count", displayName);
        bundle.putBoolean("is_phonebook_contact", isPhoneBook);
        new BlockCallDialog(blockCallDialogListener).showBlockCallDialog(bundle);
    }

    /**
     * stops the block call popup service if it is running
     */
    public void attemptFinishMissedCallPopupActivity() {
        // The Handler binds to the calling thread's looper. On the next turn it stops the service
        // named by blockCallPopupIntent, if set, and clears the field so a repeat call does
        // nothing.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final boolean serviceRunning = blockCallPopupIntent != null;
                if (serviceRunning) {
                    App.getInstance().getApplicationContext().stopService(blockCallPopupIntent);
                    blockCallPopupIntent = null;
                }
            }
        });
    }

    /**
     * handles the call btn animation here when btn is pressed and dragged
     */
    private void handleUIAnimation() {

        // FIRST_TOUCH shows the accept and reject targets, freezes each running hint animation on
        // frame index 4 at alpha 33, and starts the zoom. IDLE restores the slider and target
        // icons, hides the targets, and restarts stopped hints at full alpha. TOUCH changes
        // nothing.
        switch (currentAnimState) {

            case ANIM_STATE_CALL_BTN_FIRST_TOUCH:
                this.mAcceptCallBtn.setVisibility(View.VISIBLE);
                this.mRejectCallBtn.setVisibility(View.VISIBLE);
                Logger.debug("callReceiverService", "ANIM_STATE_CALL_BTN_FIRST_TOUCH start rejectCallAnim running::" + this.animRejectCall.isRunning());
                if (this.animRejectCall.isRunning()) {
                    this.animRejectCall.stop();
                    this.animRejectCall.selectDrawable(4);
                    this.animRejectCall.setAlpha(33);
                }
                Logger.debug("callReceiverService", "ANIM_STATE_CALL_BTN_FIRST_TOUCH start rejectCallAnim running::" + this.animAcceptCall.isRunning());
                if (this.animAcceptCall.isRunning()) {
                    this.animAcceptCall.stop();
                    this.animAcceptCall.selectDrawable(4);
                    this.animAcceptCall.setAlpha(33);
                }
                this.mCallBtn.startAnimation(this.animCallBtn);
                break;
            case ANIM_STATE_CALL_BTN_TOUCH:
                break;
            case ANIM_STATE_IDLE:
                this.mCallBtn.setImageResource(R.drawable.calling_call_icon);
                resetCallButtons();
                this.mAcceptCallBtn.setVisibility(View.INVISIBLE);
                this.mRejectCallBtn.setVisibility(View.INVISIBLE);
                if (!this.animRejectCall.isRunning()) {
                    this.animRejectCall.setAlpha(255);
                    this.animRejectCall.start();
                }
                if (!this.animAcceptCall.isRunning()) {
                    this.animAcceptCall.setAlpha(255);
                    this.animAcceptCall.start();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Touch listener of call btn
     */
    private View.OnTouchListener callBtnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            // Raw screen x is used so that positions do not shift as the slider itself moves.
            final int touchX = (int) event.getRawX();
            Logger.debug(TAG, " X " + touchX);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:

                    // Pins leftMargin to the slider's current screen x and drops CENTER_IN_PARENT,
                    // so it stays put until a move. _xDelta keeps the finger's offset inside the
                    // slider; for example, a touch at 360 on a slider at 300 gives 60.
                    callBtnPressed();

                    final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mCallBtn.getLayoutParams();
                    lParams.leftMargin = (int) CallReceiverService.this.callBtnX;
                    CallReceiverService.this._xDelta = touchX - lParams.leftMargin;
                    lParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

                    mCallBtn.setLayoutParams(lParams);

                    CallReceiverService.this.callBtnTopMargin = lParams.topMargin;

                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:

                    CallReceiverService.this.callBtnMoveFlag = false;

                    // A release past the accept edge answers even without the accept highlight.
                    // Rejecting needs both the position and the draggedToReject flag set during a
                    // move, and anything else re-centres and returns to idle. For example, width
                    // 150 and acceptX 600: X1 460 gives 610 > 600, so the call is answered.
                    final int X1 = touchX - CallReceiverService.this._xDelta;
                    if (CallReceiverService.this.callBtnWidth + X1 > CallReceiverService.this.acceptX - CallReceiverService.this.dx) {
                        acceptCall();
                    } else if (X1 < CallReceiverService.this.rejectX + CallReceiverService.this.dx && CallReceiverService.this.draggedToReject) {
                        rejectCall();
                    } else {
                        resetCallBtnMove();
                        currentAnimState = ANIM_STATE_IDLE;
                        handleUIAnimation();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:

                    final int X2 = touchX - CallReceiverService.this._xDelta;

                    // Highlights accept once the right edge reaches acceptX, clears both
                    // highlights between the edges, and highlights reject once the left edge
                    // passes rejectX. The dragged checks keep a highlight from being set again on
                    // every move, and X2 equal to callBtnX changes nothing.
                    if (CallReceiverService.this.callBtnWidth + X2 >= CallReceiverService.this.acceptX - CallReceiverService.this.dx && !CallReceiverService.this.draggedToAccept) {
                        draggedToAcceptCall();
                    } else if (X2 > CallReceiverService.this.callBtnX && CallReceiverService.this.callBtnWidth + X2 < CallReceiverService.this.acceptX - CallReceiverService.this.dx
                            || X2 < CallReceiverService.this.callBtnX && X2 >= CallReceiverService.this.rejectX + CallReceiverService.this.dx) {
                        resetCallButtons();
                    } else if (X2 < CallReceiverService.this.rejectX + CallReceiverService.this.dx && !CallReceiverService.this.draggedToReject) {
                        draggedToRejectCall();
                    }
                    handleBtnOnMove(X2);
                    return true;
                default:
                    // Other actions are not consumed and leave the slider and state as they are.
                    return false;
            }
        }
    };
}
