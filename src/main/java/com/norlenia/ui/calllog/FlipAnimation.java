package com.norlenia.ui.calllog;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.norlenia.R;
import com.norlenia.ui.common.RoundedImageView;

/**
 * A Y-axis flip. Past the halfway point the source view is hidden and the target is shown as the
 * select icon.
 */
public class FlipAnimation extends Animation {
    private Camera camera;

    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;


    private boolean forward = true;

    /**
     * Creates a 3D flip animation between two views.
     *
     * @param fromView First view in the animation sequence.
     * @param toView   Second view in the animation sequence.
     */
    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;

        setDuration(700);
        // No transform is kept after the animation ends. The visibility changes made past the
        // midpoint do remain.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps the two views and the rotation direction, so it has to be called before the animation
     * starts.
     */
    public void reverse() {
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the view's centre. Integer division applies, so a width of 61 px gives 30.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Angle around the y-axis of the rotation at the given time
        // calculated both in radians and degrees.
        final double radians = Math.PI * interpolatedTime;
        // Degrees run from 0 to 180 as interpolatedTime runs from 0 to 1.
        float degrees = (float) (180.0 * radians / Math.PI);

        // Once we reach the midpoint in the animation, we need to hide the
        // source view and show the destination view. We also need to change
        // the angle by 180 degrees so that the destination does not come in
        // flipped around.
        if (interpolatedTime >= 0.5f) {
            // For example, t = 0.75 gives 135, which becomes -45.
            degrees -= 180.f;
            // These changes repeat on every frame past the midpoint. When running forward,
            // toView must be a RoundedImageView because of the casts below.
            fromView.setVisibility(View.GONE);
            if (forward) {
                ((RoundedImageView) toView).setImageResource(R.drawable.select);
                ((RoundedImageView) toView).setScaleType(ImageView.ScaleType.CENTER);
                toView.setBackgroundResource(R.color.call_avatar_delete_bg);
            }
            toView.setVisibility(View.VISIBLE);
        }

        if (forward)
            degrees = -degrees; //determines direction of rotation when flip begins

        Matrix matrix = t.getMatrix();

        camera.save();
        // Depth peaks at the midpoint, where 90 degrees gives a translation of 180.
        camera.translate(0, 0, Math.abs(degrees * 2)); //depth while flipping
        camera.getMatrix(matrix);
        camera.rotateY(degrees);
        // This second call overwrites the first, so the matrix ends up holding both the
        // translation and the rotation.
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot from the top-left corner to the view's centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
