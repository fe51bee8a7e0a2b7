/*
 * Shows one guided-tour slide: a full-page background, a title, an optional description and a
 * helper image, all taken from the constructor's values. HorizontalPager calls createView to
 * inflate the layout and cache its child views, and createView then fills them through
 * refreshView, which can run again later to reapply the same values. startTextContainerAnimation
 * slides the text block in from the left or right and, like refreshView, needs createView to have
 * run first.
 */
package com.norlenia.ui.tour;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.utils.Utilities;

public class GuidedTourPage extends PageView {
    private int mHelperImgId;

    private String mGuideTourTitle;

    private String mGuideTourDesc;

    private int mBackgroundResId;

    private int mPageIndex;

    private LinearLayout mPageBackgroundView;

    private TextView mDescTextView;

    private TextView mTitleTextView;

    private ImageView mHelperImageView;

    private RelativeLayout mPageDetailContainer;

    /**
     * Only stores the arguments; no view exists yet, so the view fields stay null until createView
     * runs.
     */
    public GuidedTourPage(Activity activity, int backgroundResId,
            String guideTourTitle, String guideTourDesc,
            int helperImgResId, int index) {
        super(activity);
        mBackgroundResId = backgroundResId;
        mGuideTourTitle = guideTourTitle;
        mGuideTourDesc = guideTourDesc;
        mHelperImgId = helperImgResId;
        mPageIndex = index;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void afterMoved() {
    }

    @Override
    public ViewGroup createView() {
        // Inflated with no parent, so the root element's layout params are not applied against a
        // container here; the pager adds the returned view itself.
        ViewGroup viewHolder = (ViewGroup) mInflater.inflate(
                R.layout.guided_tour_page, null);
        mPageBackgroundView = (LinearLayout) viewHolder
                .findViewById(R.id.guide_tour_page_container);
        mDescTextView = (TextView) viewHolder.findViewById(R.id.guide_tour_page_text);
        mTitleTextView = (TextView) viewHolder.findViewById(R.id.guide_tour_page_title);
        mHelperImageView = (ImageView) viewHolder.findViewById(R.id.guide_tour_step_img);
        mPageDetailContainer = (RelativeLayout) viewHolder.findViewById(R.id.text_container);
        refreshView();
        return viewHolder;
    }

    @Override
    public void refreshView() {
        mPageBackgroundView.setBackgroundResource(mBackgroundResId);
        mTitleTextView.setText(mGuideTourTitle);
        // The description view is set to GONE, taking no space, when the text is null or
        // Utilities.isEmpty reports it empty; otherwise it is made visible and filled.
        if (mGuideTourDesc == null || Utilities.isEmpty(mGuideTourDesc)) {
            mDescTextView.setVisibility(View.GONE);
        } else {
            mDescTextView.setVisibility(View.VISIBLE);
            mDescTextView.setText(mGuideTourDesc);
        }
        mHelperImageView.setImageResource(mHelperImgId);
    }

    /**
     * Each call loads a fresh Animation from left_in or right_in and starts it on the text
     * container only, leaving the background and helper image still.
     */
    public void startTextContainerAnimation(TextContainerAnimationDirection textContainerAnimationDirection) {
        switch (textContainerAnimationDirection) {
            case LEFT:
                Animation leftInAnim = AnimationUtils.loadAnimation(parentActivity,
                        R.anim.left_in);
                mPageDetailContainer.startAnimation(leftInAnim);
                break;
            case RIGHT:
                Animation rightInAnim = AnimationUtils.loadAnimation(parentActivity,
                        R.anim.right_in);
                mPageDetailContainer.startAnimation(rightInAnim);

        }
    }

    public enum TextContainerAnimationDirection {
        LEFT, RIGHT;
    }

}
