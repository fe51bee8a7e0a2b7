package com.norlenia.ui.hoodle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Half-circle gauge for the hoodle score. 0 sits on the left end of the arc and mMaxScore on the
 * right end; the arc carries the coloured ranges, a labelled major tick every mMajorTickStep with
 * mMinorTicks ticks between two major ones, and a needle pointing at the score. Values outside
 * 0..mMaxScore are drawn at the nearest end.
 */
public class HoodleScorePointerView extends View {

    /**
     * Turns a tick value into its label. progress is the tick's value, maxProgress the gauge
     * maximum.
     */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    private static final long ANIMATION_DURATION = 1500;
    private static final long ANIMATION_START_DELAY = 200;

    private static final int ARC_BACKGROUND_COLOR = 0xFFE0E0E0;
    private static final int TICK_COLOR = 0xFF757575;
    private static final int NEEDLE_COLOR = 0xFF424242;

    private double mMaxScore = 100;
    private double mMajorTickStep = 20;
    private int mMinorTicks = 1;
    private double mHoodleScore = 0;
    private LabelConverter mLabelConverter;
    private ValueAnimator mScoreAnimator;

    private final List<ColoredRange> mColoredRanges = new ArrayList<ColoredRange>();

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final Path mNeedlePath = new Path();

    private static class ColoredRange {
        final double begin;
        final double end;
        final int color;

        ColoredRange(double begin, double end, int color) {
            this.begin = begin;
            this.end = end;
            this.color = color;
        }
    }

    public HoodleScorePointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setColor(TICK_COLOR);
        mLabelPaint.setColor(TICK_COLOR);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mNeedlePaint.setStyle(Paint.Style.FILL);
        mNeedlePaint.setColor(NEEDLE_COLOR);
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        mLabelConverter = labelConverter;
        invalidate();
    }

    /**
     * The value at the right end of the arc; must be above 0.
     */
    public void setMaxScore(double maxScore) {
        mMaxScore = maxScore;
        invalidate();
    }

    /**
     * Distance between two labelled ticks; 0 or less draws no ticks.
     */
    public void setMajorTickStep(double majorTickStep) {
        mMajorTickStep = majorTickStep;
        invalidate();
    }

    /**
     * Number of unlabelled ticks between two major ticks: 2 splits each step in three.
     */
    public void setMinorTicks(int minorTicks) {
        mMinorTicks = minorTicks;
        invalidate();
    }

    /**
     * Ranges are drawn in the order they were added, so a later range covers an earlier one where
     * they overlap.
     */
    public void addColoredRange(double begin, double end, int color) {
        mColoredRanges.add(new ColoredRange(begin, end, color));
        invalidate();
    }

    /**
     * With animate the needle swings from where it is now to the score over 1.5 s after a short
     * delay; otherwise it jumps there.
     */
    public void setHoodleScore(double hoodleScore, boolean animate) {
        if (mScoreAnimator != null) {
            mScoreAnimator.cancel();
            mScoreAnimator = null;
        }
        if (!animate) {
            mHoodleScore = hoodleScore;
            invalidate();
            return;
        }
        mScoreAnimator = ValueAnimator.ofFloat((float) mHoodleScore, (float) hoodleScore);
        mScoreAnimator.setDuration(ANIMATION_DURATION);
        mScoreAnimator.setStartDelay(ANIMATION_START_DELAY);
        mScoreAnimator.setInterpolator(new DecelerateInterpolator());
        mScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mHoodleScore = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mScoreAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mScoreAnimator != null) {
            mScoreAnimator.cancel();
            mScoreAnimator = null;
        }
    }

    /**
     * Angle in degrees as drawArc counts it (0 = right, clockwise): 0 maps to 180, mMaxScore to
     * 360, so mMaxScore / 2 points straight up.
     */
    private float getAngleFor(double value) {
        double clamped = Math.max(0, Math.min(value, mMaxScore));
        return (float) (180 + clamped / mMaxScore * 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMaxScore <= 0) {
            return;
        }

        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The half circle plus room below its centre for the needle's hub.
        float radius = Math.min(availableWidth / 2f, availableHeight / 1.15f);
        if (radius <= 0) {
            return;
        }
        float hubRadius = radius * 0.07f;
        float centerX = getPaddingLeft() + availableWidth / 2f;
        float centerY = getPaddingTop() + (availableHeight - radius * 1.15f) / 2f + radius;

        float arcWidth = radius * 0.12f;
        float arcRadius = radius - arcWidth / 2f;
        mArcRect.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        mArcPaint.setStrokeWidth(arcWidth);

        mArcPaint.setColor(ARC_BACKGROUND_COLOR);
        canvas.drawArc(mArcRect, 180, 180, false, mArcPaint);
        for (ColoredRange range : mColoredRanges) {
            float startAngle = getAngleFor(range.begin);
            float sweep = getAngleFor(range.end) - startAngle;
            mArcPaint.setColor(range.color);
            canvas.drawArc(mArcRect, startAngle, sweep, false, mArcPaint);
        }

        float tickOuterRadius = radius - arcWidth;
        float majorTickLength = radius * 0.08f;
        float minorTickLength = majorTickLength / 2f;
        float textSize = radius * 0.1f;
        float labelRadius = tickOuterRadius - majorTickLength - textSize;
        mLabelPaint.setTextSize(textSize);
        mTickPaint.setStrokeWidth(Math.max(1f, radius * 0.01f));

        if (mMajorTickStep > 0) {
            double minorStep = mMajorTickStep / (mMinorTicks + 1);
            // Steps are counted rather than summed, so rounding never skips the last tick.
            int majorCount = (int) Math.floor(mMaxScore / mMajorTickStep + 1e-9);
            for (int major = 0; major <= majorCount; major++) {
                double value = major * mMajorTickStep;
                drawTick(canvas, centerX, centerY, value, tickOuterRadius, majorTickLength);
                drawLabel(canvas, centerX, centerY, value, labelRadius, textSize);
                for (int minor = 1; minor <= mMinorTicks; minor++) {
                    double minorValue = value + minor * minorStep;
                    if (minorValue < mMaxScore) {
                        drawTick(canvas, centerX, centerY, minorValue, tickOuterRadius, minorTickLength);
                    }
                }
            }
        }

        drawNeedle(canvas, centerX, centerY, labelRadius - textSize * 0.8f, hubRadius);
    }

    private void drawTick(Canvas canvas, float centerX, float centerY, double value, float outerRadius, float length) {
        double angle = Math.toRadians(getAngleFor(value));
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        canvas.drawLine(centerX + cos * outerRadius, centerY + sin * outerRadius,
                centerX + cos * (outerRadius - length), centerY + sin * (outerRadius - length), mTickPaint);
    }

    private void drawLabel(Canvas canvas, float centerX, float centerY, double value, float labelRadius, float textSize) {
        String label = (mLabelConverter != null) ? mLabelConverter.getLabelFor(value, mMaxScore)
                : String.valueOf((int) Math.round(value));
        if (label == null) {
            return;
        }
        double angle = Math.toRadians(getAngleFor(value));
        float x = centerX + (float) Math.cos(angle) * labelRadius;
        // Text is drawn from its baseline, so it is moved down by a third of its size to centre it.
        float y = centerY + (float) Math.sin(angle) * labelRadius + textSize / 3f;
        canvas.drawText(label, x, y, mLabelPaint);
    }

    private void drawNeedle(Canvas canvas, float centerX, float centerY, float length, float hubRadius) {
        double angle = Math.toRadians(getAngleFor(mHoodleScore));
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float halfWidth = hubRadius * 0.6f;
        // A narrow triangle from the two sides of the hub to the tip.
        mNeedlePath.reset();
        mNeedlePath.moveTo(centerX + cos * length, centerY + sin * length);
        mNeedlePath.lineTo(centerX - sin * halfWidth, centerY + cos * halfWidth);
        mNeedlePath.lineTo(centerX + sin * halfWidth, centerY - cos * halfWidth);
        mNeedlePath.close();
        canvas.drawPath(mNeedlePath, mNeedlePaint);
        canvas.drawCircle(centerX, centerY, hubRadius, mNeedlePaint);
    }
}
