/*
 * Shows a card comparing the user's nirvana time with a challenge time, as a ring that fills
 * toward the challenge, with hours and minutes in its center. When the card is not blank,
 * onHoodleRangeChanged stores the model and gets the challenge time, then updateNirvanaTimeGraph
 * writes both durations and rebuilds the ring. The challenge time lives in HellowPreferences under
 * one key. That key is seeded from the nirvana time on first read and replaced when the user picks
 * a new time from the picker. The inner graph view animates its value from zero and recolors the
 * two status dots each time it draws.
 */
package com.norlenia.ui.hoodle;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.Utilities;

public class NirvanaTimeCardView extends BaseCardView {

    /**
     * Inflated card layout; every later view lookup goes through it, so it must be set before any
     * update runs.
     */
    private View mViewContainer;
    /**
     * Last model passed to onHoodleRangeChanged. The click handler, the graph animation and the
     * share text read it.
     */
    private HoodleDataModel mHoodleModel;

    public NirvanaTimeCardView(Context context) {
        super(context);
    }

    public NirvanaTimeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void attacheLayoutToCardContainer() {
        // The text labels and the picker listener are set up only for a non-blank card; a blank
        // card shows only the placeholder text.
        mViewContainer = attacheLayout(R.layout.nirvana_time_card_view_layout);

        TextView timeTxt = (TextView) mViewContainer
                .findViewById(R.id.nirvana_time_label);
        TextView chalangeTime = (TextView) mViewContainer
                .findViewById(R.id.chalange_time_label);
        LinearLayout mainLayout = (LinearLayout) mViewContainer
                .findViewById(R.id.nirvana_main_view_container);
        TextView blankhoodle = (TextView) mViewContainer
                .findViewById(R.id.hoodle_blank_text);

        if (!isHoodleBlank) {
            updateNirvanaTimeDotColor(false);
            mainLayout.setVisibility(View.VISIBLE);
            timeTxt.setText(getResources().getString(R.string.nirvana_time_text));
            chalangeTime.setText(getResources().getString(R.string.challenge_time_text));
            registerNirvanaChallengeTime();
            blankhoodle.setVisibility(View.GONE);
        } else {
            blankhoodle.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onHoodleRangeChanged(final HoodleDataModel hoodleModel) {
        this.mHoodleModel = hoodleModel;
        // The model's nirvana time doubles as the default when no challenge time has been stored
        // yet.
        final int chalangetime = getNirvanaChallengeTime(hoodleModel.getNirvanaTime());
        updateNirvanaTimeGraph(hoodleModel.getNirvanaTime(), chalangetime);
    }

    private void updateNirvanaTimeGraph(int nirvanaTime, int chalangeTime) {
        TextView nirvanaTimeTxt = (TextView) mViewContainer
                .findViewById(R.id.nirvana_time_txt);
        TextView chalangeTimeTxt = (TextView) mViewContainer
                .findViewById(R.id.chalange_time_txt);

        nirvanaTimeTxt.setText(Utilities.getDuration(nirvanaTime));
        chalangeTimeTxt.setText(Utilities.getDuration(chalangeTime));
        drawNirvanaGraphView(nirvanaTime, chalangeTime);
    }

    /**
     * Rebuilds the ring from scratch on each call; removeAllViews keeps repeated updates from
     * stacking graphs and center labels in the container.
     */
    private void drawNirvanaGraphView(int nirvanaTime, int chalangeTitme) {

        RelativeLayout mainLayout = (RelativeLayout) mViewContainer
                .findViewById(R.id.nirvana_container);
        mainLayout.removeAllViews();

        // The container bounds are captured once here, so the graph keeps these dimensions even if
        // the container is resized later.
        Rect mParentRect = new Rect(mainLayout.getLeft(), mainLayout.getTop(),
                mainLayout.getRight(), mainLayout.getBottom());

        NirvanaTimeGraphView mNirvanaTimeGraphView = new NirvanaTimeGraphView(
                getContext(), mParentRect, nirvanaTime, chalangeTitme);
        mainLayout.addView(mNirvanaTimeGraphView);

        // The animator starts from the view's current value, so resetting to 0 first makes the
        // ring sweep up from empty.
        mNirvanaTimeGraphView.setNirvanaTime(0);
        mNirvanaTimeGraphView.setNirvanaTime(mHoodleModel.getNirvanaTime(), true);
        // Added after the graph so the center labels draw on top of the ring.
        mainLayout.addView(getCenterView(nirvanaTime, chalangeTitme));

    }

    private View getCenterView(final int time, final int chalangetime) {

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lparms = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lparms);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);

        lparms = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        lparms.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setLayoutParams(lparms);

        // The text is green when the nirvana time meets or exceeds the challenge time, and red
        // otherwise, matching the ring's full or partial state.
        int highlightColor = 0;
        if (time >= chalangetime) {
            highlightColor = getContext().getResources().getColor(
                    R.color.hoodle_nirvana_time_green);
        } else {
            highlightColor = getContext().getResources().getColor(
                    R.color.hoodle_nirvana_time_red);
        }

        TextView hrTextView = new TextView(getContext());
        hrTextView.setLayoutParams(lparms);
        hrTextView.setTextColor(highlightColor);
        hrTextView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        hrTextView.setText(getHours(time));
        hrTextView.setTextSize(28);
        linearLayout.addView(hrTextView);

        TextView minTextView = new TextView(getContext());
        minTextView.setLayoutParams(lparms);
        minTextView.setTextColor(highlightColor);
        minTextView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        minTextView.setText(getMinutes(time));
        minTextView.setTextSize(18);
        linearLayout.addView(minTextView);

        return linearLayout;
    }

    /**
     * Treats time as seconds and zero-pads to two digits: 5400 gives 1 hour, which shows as "01
     * hrs".
     */
    private String getHours(final int time) {

        int hrs = (time / 3600);
        return hrs < 10 ? "0" + hrs + " hrs" : hrs + " hrs";

    }

    /**
     * Takes the minutes left over after whole hours: 5400 % 3600 = 1800, and 1800 / 60 = 30, so it
     * returns "30 mins".
     */
    private String getMinutes(final int time) {

        int mins = ((time % 3600) / 60);
        return mins < 10 ? "0" + mins + " mins" : mins + " mins";

    }

    /**
     * The click handler reads mHoodleModel, so it relies on onHoodleRangeChanged having run before
     * the user taps the icon.
     */
    private void registerNirvanaChallengeTime() {

        ImageView changeNirvanaTime = (ImageView) mViewContainer
                .findViewById(R.id.change_chalange_time);
        changeNirvanaTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {

                int chalangetime = getNirvanaChallengeTime(mHoodleModel.getNirvanaTime());
                String title = getResources().getString(R.string.select_challenge_time);
                launchTimePicker(chalangetime, title, new BaseCardView.TimeSetListener() {

                    @Override
                    public void onTimeSet(int timeofDay) {
                        onNirvanaChalangeTimeUpdate(timeofDay);

                    }

                });

            }
        });

    }

    /**
     * The new value is persisted first, so any later getNirvanaChallengeTime call returns it, and
     * then the graph is redrawn with it.
     */
    private void onNirvanaChalangeTimeUpdate(final int timeofDay) {
        changeNirvanaChalangeTime(timeofDay);
        updateNirvanaTimeGraph(mHoodleModel.getNirvanaTime(), timeofDay);
    }

    /**
     * A non-static inner view, so that its draw pass can recolor the card's status dots through
     * the outer instance.
     */
    public class NirvanaTimeGraphView extends View {

        private Paint mPaint;
        private final RectF oval;
        /**
         * Held as floats so the angle division in getNirvanaAngle is not integer division.
         */
        private float mNirvanaTime;
        private float mChallengeTime;

        private Rect mParentRect;

        public NirvanaTimeGraphView(Context context, Rect parentRect,
                                    int nirvanaTime,
                                    int chalangeTime) {
            super(context);

            this.mParentRect = parentRect;
            this.mNirvanaTime = nirvanaTime;
            this.mChallengeTime = chalangeTime;

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            oval = new RectF();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            mPaint.setStrokeWidth(40);
            mPaint.setStyle(Paint.Style.STROKE);
            // The ring is inset 40 px vertically overall, half of it on each side: a parent bottom
            // of 480 gives a radius of 200.
            float radius = (mParentRect.bottom - 80f) / 2f;

            // Make sure the circle is always in the center of the view
            float right = (mParentRect.right / 2) + radius;
            float left = (mParentRect.right / 2) - radius - 20;
            float bottom = (mParentRect.bottom / 2) + radius;
            float top = (mParentRect.bottom / 2) - radius;

            oval.set(left, top, right, bottom);

            float nirvanaAngle = getNirvanaAngle();
            // Draw on canvas
            if (nirvanaAngle >= 360) {
                mPaint.setColor(getContext().getResources().getColor(
                        R.color.hoodle_nirvana_time_green));
                canvas.drawArc(oval, 0f, nirvanaAngle, false, mPaint);
                // Runs on every redraw, including each animation frame, so the dots turn green as
                // soon as the animated value reaches the challenge.
                updateNirvanaTimeDotColor(true);
            } else {
                mPaint.setColor(getContext().getResources().getColor(
                        R.color.hoodle_nirvana_time_red));
                canvas.drawArc(oval, 0f, nirvanaAngle, false, mPaint);
                updateNirvanaTimeDotColor(false);
                mPaint.setColor(getContext().getResources().getColor(
                        R.color.hoodle_nirvana_time_gray));
                canvas.drawArc(oval, nirvanaAngle, (360 - nirvanaAngle), false,
                        mPaint);
            }
        }

        private float getNirvanaAngle() {
            // Maps the ratio to degrees: a nirvana time of 5400 against a challenge of 7200 is 75
            // percent, which gives 270 degrees.
            float calPercentage = ((mNirvanaTime / mChallengeTime) * 100);
            return ((calPercentage * 360) / 100);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public ValueAnimator setNirvanaTime(final double time,
                                            final long duration, final long startDelay) {

            // Interpolates linearly from the current mNirvanaTime to the target; each frame pushes
            // the truncated int value through setNirvanaTime(float), which triggers a redraw.
            ValueAnimator animator = ValueAnimator.ofObject(
                    new TypeEvaluator<Double>() {

                        @Override
                        public Double evaluate(float fraction,
                                               Double startValue, Double endValue) {
                            return (startValue + fraction
                                    * (endValue - startValue));
                        }
                    }, (double) mNirvanaTime, time);

            animator.setDuration(duration);
            animator.setStartDelay(startDelay);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    Double value = (Double) animation.getAnimatedValue();

                    if (value != null) {
                        NirvanaTimeGraphView.this.setNirvanaTime(value
                                .intValue());
                    }
                }
            });

            animator.start();
            return animator;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public ValueAnimator setNirvanaTime(final double time,
                                            final boolean animateFromZero) {
            // Always animates over 1500 ms after a 200 ms delay.
            return setNirvanaTime(time, 1500, 200);
        }

        public void setNirvanaTime(final float time) {
            // Negative values are clamped to 0, and invalidate() schedules onDraw with the new
            // value.
            mNirvanaTime = time < 0 ? 0 : time;
            invalidate();
        }
    }

    /**
     * Dot 2 is always gray; dot 1 is green or red. mutate() gives each drawable its own state, so
     * setting its color does not change other users of circle_shape.
     */
    private void updateNirvanaTimeDotColor(final boolean isgreen) {

        LinearLayout circle1 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_nirvana_color1);
        GradientDrawable bgShape = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        LinearLayout circle2 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_nirvana_color2);
        GradientDrawable bgShape2 = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        bgShape2.setColor(getResources().getColor(R.color.grey));
        circle2.setBackgroundDrawable(bgShape2);
        if (isgreen) {
            bgShape.setColor(getResources().getColor(
                    R.color.hoodle_nirvana_time_green));
            circle1.setBackgroundDrawable(bgShape);
        } else {
            bgShape.setColor(getResources().getColor(
                    R.color.hoodle_nirvana_time_red));
            circle1.setBackgroundDrawable(bgShape);
        }

    }

    private void changeNirvanaChalangeTime(final int time) {
        HellowPreferences.putInt("nirvana_chalange_time", time);
    }

    /**
     * A stored -1 is treated as no challenge set yet. In that case the nirvana time is saved as
     * the challenge and returned, so the first reading starts the ring exactly full.
     */
    private int getNirvanaChallengeTime(final int nirvanatime) {
        int chalangetime = HellowPreferences
                .getInt("nirvana_chalange_time");
        if (chalangetime == -1) {
            HellowPreferences.putInt("nirvana_chalange_time",
                    nirvanatime);
        } else {
            return chalangetime;
        }
        return nirvanatime;
    }

    @Override
    protected byte getHoodleType() {
        return HoodleFactory.HOODLE_TYPE_NIRVANA_TIME;
    }

    @Override
    protected void onCardDestroy() {

    }

    @Override
    protected void onContactNameRecived() {

    }

    @Override
    protected String getHoodleShareText() {
        // If no model has arrived yet, the share string is filled with an empty time.
        String time = "";
        if (mHoodleModel != null) {
            time = Utilities.getDuration(mHoodleModel
                    .getNirvanaTime());
        }

        return getContext().getResources().getString(
                R.string.hoodle_nirvana_share_text, time);
    }

    @Override
    protected void setActionListener(final BaseCardViewActionListener listener) {
        // Stores the listener in the inherited field.
        this.mActionListener = listener;

    }

    @Override
    protected String getActionName() {
        return "Nirvana Time";
    }
}
