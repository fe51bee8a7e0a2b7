/*
 * Shows a floating popup for the ContactModel passed in the intent, with its name, provider info
 * and an avatar fetched asynchronously, and closes itself after ten seconds. The window is
 * anchored at the top-left, and its vertical offset is restored from preferences and saved back on
 * destroy. Touches on the base layout go first to a gesture detector, where a fast horizontal
 * fling closes the popup. They then go to onTouch, which locks each drag to one axis. A horizontal
 * drag slides and fades the window and closes it on release once half of it is off screen; a
 * vertical drag moves it within the screen.
 */
package com.norlenia.ui.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.contactcard.ContactCardScreen;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

@SuppressLint("NewApi")
public class AutoSearchDialog extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Screen size in pixels, read in onCreate before the gesture detector is built. The swipe
     * threshold and the horizontal fade both divide by windowWidth.
     */
    int windowWidth, windowHeight;
    ContactModel contactModel;
    private ImageView mContactAvatar;
    Bitmap avatar;
    /**
     * Axis lock for the current drag. It is reset to SCROLL_NONE on each ACTION_DOWN and fixed to
     * SCROLL_H or SCROLL_V by the first move.
     */
    private static final int SCROLL_NONE = 0,
            SCROLL_H = 1, SCROLL_V = 2;
    private int currentScroll;
    /**
     * initX and initY are the raw touch coordinates at ACTION_DOWN. mDx and mDy are the window
     * position minus those coordinates, so adding them to a later raw coordinate moves the window
     * by exactly the finger's travel, without a jump.
     */
    private float initX, mDx, initY, mDy;
    int mCurrentX, mCurrentY, tempY;
    private int avatarBackgroundColorId;
    private RoundedTextView mDefaultAvatarTextView;
    private RelativeLayout baseLayout;


    /**
     * Window opacity during a horizontal drag. alpha starts at startAlpha and drops by the
     * fraction of the screen width dragged; it is reset on ACTION_DOWN and restored on ACTION_UP.
     */
    private float startAlpha = 1, alpha = startAlpha, alphaToSubtract = 0;
    private RequestListener<AvatarModel> avatarlistener = new RequestListener<AvatarModel>() {

        @Override
        public void onRequestComplete(Object response) {
            // A response that is not an AvatarModel leaves avatar unchanged, so the name
            // placeholder set in prepareUi stays in place.
            if (response != null && response instanceof AvatarModel) {
                AvatarModel avatarModel = (AvatarModel) response;
                avatar = avatarModel.getBitmap();
            }

            // View changes are posted with runOnUiThread because Android views may only be changed
            // on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (avatar != null) {
                        mContactAvatar.setVisibility(View.VISIBLE);
                        mDefaultAvatarTextView.setVisibility(View.GONE);
                        mContactAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mContactAvatar.setImageBitmap(avatar);

                    }
                }
            });
        }

        @Override
        public void onResponseError(Object response) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auto_search_dialog);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Restores the vertical position saved by onDestroy, defaulting to 0 (the top). With
        // TOP|LEFT gravity, x and y are offsets from the top-left corner of the screen.
        params.y = AppPreferences.getInt("auto_search_popup_y", 0);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.0f;
        params.alpha = 1;
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edge, which the horizontal
        // drag relies on when x goes negative or beyond the width. FLAG_NOT_TOUCH_MODAL passes
        // touches outside the window to the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().setAttributes(params);
        // Without a "contact" parcelable there is nothing to show: the popup closes at once.
        contactModel = getIntent().getParcelableExtra("contact");
        if (contactModel == null) {
            finish();
            return;
        }
        prepareUi();
        // The close timer starts only when a contact is present, because the early return above
        // skips it.
        startHandlerToCloseActivity();


        // The detector is built after windowWidth is set, because MyGestureDetector reads
        // windowWidth in its constructor.
        gestureDetector = new GestureDetector(App.getInstance().getApplicationContext(), new MyGestureDetector());
        baseLayout = (RelativeLayout) findViewById(R.id.base_popup_layout);
        baseLayout.setOnTouchListener(this);
    }

    @Override
    protected void onDestroy() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Saves the last vertical position however the popup closed (timer, swipe or button), so
        // the next popup reopens at the same height.
        AppPreferences.putInt("auto_search_popup_y", params.y);
        super.onDestroy();
    }

    /**
     * Starts the handler to close the activity
     */
    private void startHandlerToCloseActivity() {
        // The Handler is created on the UI thread in onCreate, so finish runs on that thread 10000
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 10000);

    }

    private void prepareUi() {
        if (contactModel != null) {
            TextView location = (TextView) findViewById(R.id.call_location_tv);
            TextView contactNameTv = (TextView) findViewById(R.id.contact_name);
            mContactAvatar = (ImageView) findViewById(R.id.contact_avatar);
            mDefaultAvatarTextView = (RoundedTextView) findViewById(R.id.default_avatar_textview);
            // DetailController chooses the placeholder's background colour from the phone number.
            avatarBackgroundColorId = DetailController.getInstance().getAvatarChooserColor
                    (contactModel.getPhoneNumber());
            String locationStr = Utilities.getProviderInfo(contactModel);
            if (!Utilities.isEmpty(locationStr)) {
                location.setText(locationStr);
            }
            contactNameTv.setText(contactModel.getDisplayName());
            // Spam contacts get the spam drawable and no thumbnail request. Other contacts show a
            // name placeholder first, which avatarlistener replaces if a bitmap arrives.
            if (!contactModel.isSpammer()) {
                setAvatarWithName();
                RequestParam avatarParam = new RequestParam(new RequestParam.Builder(
                        contactModel.getPhoneNumber(), RequestParam.REQUEST_THUMBNAIL,
                        avatarlistener));
                RequestController.getInstance().request(avatarParam);
            } else {
                setAvatarWithSpam();
            }
        }
    }

    /**
     * Launches the contact card screen of the contact
     */
    private void launchContactCardScreen() {
        Intent contactCardIntent = IntentFactory.getContactCardIntent
                (this);
        contactCardIntent.putExtra("name", contactModel.getDisplayName());
        contactCardIntent.putExtra("isPhoneBookContact", contactModel
                .isPhoneBookContact());
        contactCardIntent.putExtra("number", contactModel.getPhoneNumber());

        // Places the contact card's declared parent stack beneath it, so back navigation from the
        // card goes to its parent screen rather than to whatever lay behind the popup.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ContactCardScreen.class);
        stackBuilder.addNextIntent(contactCardIntent);
        stackBuilder.startActivities();
        // The app mode is switched to MODE_FULL once the full screens have been started.
        App.getInstance().setApplicationMode(App.AppMode.MODE_FULL);
    }

    private void setAvatarWithName() {
        mContactAvatar.setVisibility(View.GONE);
        mDefaultAvatarTextView.setVisibility(View.VISIBLE);
        mDefaultAvatarTextView.setBgColor(avatarBackgroundColorId);
        mDefaultAvatarTextView.setText(contactModel.getDisplayName());
    }

    private void setAvatarWithSpam() {
        mContactAvatar.setVisibility(View.VISIBLE);
        mDefaultAvatarTextView.setVisibility(View.GONE);
        mContactAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mContactAvatar.setImageResource(R.drawable.spam);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every action branch ends by finishing the popup.
        if (id == R.id.closeButton) {
            finish();
        } else if (id == R.id.infoButton) {
            launchContactCardScreen();
            finish();
        } else if (id == R.id.smsButton) {
            Intent smsIntent = IntentFactory.getLaunchSmsIntent(contactModel
                    .getPhoneNumber());
            // FLAG_ACTIVITY_NEW_TASK starts the SMS app in its own task, apart from this popup,
            // which finishes right after. The call branch below does the same for the dialer.
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(smsIntent);
            finish();
        } else if (id == R.id.callButton) {
            Intent makeCallIntent = IntentFactory.getMakeCallIntent(contactModel
                    .getPhoneNumber());
            makeCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(makeCallIntent);
            finish();
        }


    }

    GestureDetector gestureDetector;

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams params;

        // The detector sees every event first, so a fling can close the popup. The manual drag
        // code below runs only for DOWN and MOVE events the detector did not handle, while UP is
        // always handled here.
        boolean ret = gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A vertical drag needs no handling on release, because the window simply stays
                // where it was moved.
                if (currentScroll == SCROLL_H) {
                    params = getWindow().getAttributes();
                    // Full opacity is restored before onUp decides whether to close the popup or
                    // snap it back.
                    params.alpha = startAlpha;
                    getWindow().setAttributes(params);
                    onUp(params);
                }
                ret = true;
                break;
            case MotionEvent.ACTION_DOWN:
                if (!ret) {
                    params = getWindow().getAttributes();
                    mCurrentX = params.x;
                    mCurrentY = params.y;
                    initX = event.getRawX();
                    initY = event.getRawY();

                    mDx = mCurrentX - initX;
                    mDy = mCurrentY - initY;

                    alpha = startAlpha;
                    alphaToSubtract = 0;

                    currentScroll = SCROLL_NONE;
                    ret = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!ret) {

                    params = getWindow().getAttributes();
                    if (currentScroll == SCROLL_NONE) {
                        // The axis is chosen once per drag from the larger travel since
                        // ACTION_DOWN; a tie goes to vertical.
                        if (Math.abs(initX - event.getRawX()) > Math
                                .abs(initY - event.getRawY())) {
                            currentScroll = SCROLL_H;        // Horizontal scrolling
                        } else {
                            currentScroll = SCROLL_V;        // Vertical scrolling
                        }
                    }

                    if (currentScroll == SCROLL_H) {
                        mCurrentX = (int) (event.getRawX() + mDx);
                        params.x = mCurrentX;

                        // Fade example: with windowWidth 1080, a 270 px drag gives alphaToSubtract
                        // 0.25 and alpha 0.75, and a full-width drag brings alpha to 0.
                        alphaToSubtract = Math.abs(initX
                                - event.getRawX())
                                / windowWidth;
                        alpha = startAlpha - alphaToSubtract;
                        params.alpha = alpha;
                    } else {
                        tempY = (int) (event.getRawY() + mDy);
                        int buffer = getStatusBarHeight();
                        // This is the lowest allowed top offset: screen height minus the popup
                        // height and twice the status bar height. For example, 1920 - (400 + 2 *
                        // 60) = 1400. Positions above 0 or below this limit are clamped.
                        int maxYHeight = windowHeight
                                - (baseLayout.getHeight() + buffer * 2);
                        if (tempY < 0) {
                            params.y = 0;
                        } else if (tempY > maxYHeight) {
                            params.y = maxYHeight;
                        } else {
                            mCurrentY = tempY;
                            params.y = mCurrentY;
                        }
                    }

                    getWindow().setAttributes(params);
                    ret = true;
                }
                break;
        }

        return ret;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Reads the platform status_bar_height dimension. If the identifier is not found, the
        // result stays 0 and the vertical clamp uses no margin.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Decides what happens when a horizontal drag is released. If more than half the popup width
     * is off either edge, the popup finishes; otherwise x snaps back to 0. With a width of 1000, x
     * = -600 leaves 400 visible, less than 500, so it closes; x = -300 leaves 700 and snaps back;
     * x = 600 on the right leaves 400 and closes.
     */
    private boolean onUp(WindowManager.LayoutParams params) {
        if (params.x < 0) {
            if (baseLayout.getWidth() + params.x < baseLayout.getWidth() / 2) {
                finish();
                return true;
            } else {
                params.x = 0;
                getWindow().setAttributes(params);
            }
        } else {
            if (baseLayout.getWidth() - params.x < baseLayout.getWidth() / 2) {
                finish();
                return true;
            } else {
                params.x = 0;
                getWindow().setAttributes(params);
            }
        }
        return true;
    }

    /**
     * Closes the popup on a fast, mostly horizontal fling, regardless of the drag state tracked in
     * onTouch.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private final int SWIPE_THRESHOLD;
        private final int SWIPE_VELOCITY_THRESHOLD = 80;

        MyGestureDetector() {
            super();
            // One eighth of the screen width, for example 135 px on a 1080 px screen.
            SWIPE_THRESHOLD = windowWidth / 8;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            Logger.debug("onFling", "result");
            try {
                float diffY = e2.getRawY() - e1.getRawY();
                float diffX = e2.getRawX() - e1.getRawX();
                Logger.debug("onFling", "diffY:" + diffY + ":" + "diffX:" + diffX);
                // Only mostly horizontal flings count, and both the distance and the speed (above
                // 80 px per second) must pass their thresholds.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = true;
                        finish();
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

}
