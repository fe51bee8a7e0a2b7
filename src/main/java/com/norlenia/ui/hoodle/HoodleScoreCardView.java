/*
 * Shows a hoodle score on a gauge with five coloured bands and a matching legend, and names the
 * band the score falls in; when the card is flagged blank, a blank-state text replaces the score
 * layout. After the layout is attached, each range change fills the legend, rescales the gauge
 * from the score and configures the gauge's ticks, bands and pointer. The scale starts at 300 and
 * only grows, since a larger score becomes the new maximum and stays for later updates. The band
 * index and score kept from the last update feed the share text, which gets band 0 and score 0 if
 * no update has run yet.
 */
package com.norlenia.ui.hoodle;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.model.HoodleDataModel;

public class HoodleScoreCardView extends BaseCardView {

    /**
     * Top of the gauge scale; it starts at 300 and is never lowered, so firstBarMarker is at least
     * 60 and the division in getHoodleLevel never divides by zero.
     */
    private int mMaxHoodleScore = 300;
    /**
     * Band from 0 to 4, chosen in onHoodleRangeChanged and reused by getHoodleShareText to pick
     * the category and description.
     */
    private int mSelectedHoodleIndex = 0;

    private TextView mhoodleTextView;

    private HoodleScorePointerView mHoodleScorePointerView;
    private View mViewContainer;
    private int mHoodleScore = 0;

    public HoodleScoreCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoodleScoreCardView(Context context) {
        super(context);
    }

    @Override
    protected void attacheLayoutToCardContainer() {
        mViewContainer = attacheLayout(R.layout.hoodle_score_card_view_layout);
        TextView hoodleBlankTxt = (TextView) mViewContainer
                .findViewById(R.id.hoodle_blank_text);
        mHoodleScorePointerView = (HoodleScorePointerView) mViewContainer
                .findViewById(R.id.hoodleScorePointerView);
        mHoodleScorePointerView.setPadding(50, -10, 50, 10);
        LinearLayout hoodleScoreLayout = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_score_view_layout);
        if (isHoodleBlank) {
            hoodleScoreLayout.setVisibility(View.GONE);
            hoodleBlankTxt.setVisibility(View.VISIBLE);
        } else {
            hoodleScoreLayout.setVisibility(View.VISIBLE);
            hoodleBlankTxt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onHoodleRangeChanged(final HoodleDataModel hoodleDataModel) {
        // Both the legend and the heading index this array from 0 to 4, so it needs at least five
        // entries.
        final String[] hoodleCategories = getResources().getStringArray(
                R.array.hoodle_categories);
        // The legend labels are the five categories in order, one per gauge band.
        TextView scoreTxt1 = (TextView) mViewContainer
                .findViewById(R.id.hoodle_score_text1);
        scoreTxt1.setText(hoodleCategories[0]);
        TextView scoreTxt2 = (TextView) mViewContainer
                .findViewById(R.id.hoodle_score_text2);
        scoreTxt2.setText(hoodleCategories[1]);
        TextView scoreTxt3 = (TextView) mViewContainer
                .findViewById(R.id.hoodle_score_text3);
        scoreTxt3.setText(hoodleCategories[2]);
        TextView scoreTxt4 = (TextView) mViewContainer
                .findViewById(R.id.hoodle_score_text4);
        scoreTxt4.setText(hoodleCategories[3]);
        TextView scoreTxt5 = (TextView) mViewContainer
                .findViewById(R.id.hoodle_score_text5);
        scoreTxt5.setText(hoodleCategories[4]);

        LinearLayout scoreColor1 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_score_color1);
        // mutate gives each legend dot its own drawable state, so setting one dot's colour does
        // not tint the others that load the same circle_shape resource.
        GradientDrawable scoreColor1Background = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        scoreColor1Background.setColor(getResources().getColor(
                R.color.hoodle_score_pointer_1));
        scoreColor1.setBackgroundDrawable(scoreColor1Background);
        LinearLayout scoreColor2 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_score_color2);
        GradientDrawable scoreColor2Background = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        scoreColor2Background.setColor(getResources().getColor(
                R.color.hoodle_score_pointer_2));
        scoreColor2.setBackgroundDrawable(scoreColor2Background);
        LinearLayout scoreColor3 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_score_color3);
        GradientDrawable scoreColor3Background = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        scoreColor3Background.setColor(getResources().getColor(
                R.color.hoodle_score_pointer_3));
        scoreColor3.setBackgroundDrawable(scoreColor3Background);
        LinearLayout scoreColor4 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_score_color4);
        GradientDrawable scoreColor4Background = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        scoreColor4Background.setColor(getResources().getColor(
                R.color.hoodle_score_pointer_4));
        scoreColor4.setBackgroundDrawable(scoreColor4Background);
        LinearLayout scoreColor5 = (LinearLayout) mViewContainer
                .findViewById(R.id.hoodle_score_color5);
        GradientDrawable scoreColor5Background = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle_shape).mutate();
        scoreColor5Background.setColor(getResources().getColor(
                R.color.hoodle_score_pointer_5));
        scoreColor5.setBackgroundDrawable(scoreColor5Background);

        // Gauge labels show progress rounded to a whole number, so 149.6 shows as 150; maxProgress
        // is not used.
        mHoodleScorePointerView.setLabelConverter(new HoodleScorePointerView.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {


                return String.valueOf((int) Math.round(progress));
            }
        });
        // Raises the scale when the score exceeds it: a score of 450 makes 450 the maximum for
        // this update and all later ones.
        if (hoodleDataModel.getHoodleScore() > mMaxHoodleScore) {
            mMaxHoodleScore = hoodleDataModel.getHoodleScore();
        }
        mHoodleScore = hoodleDataModel.getHoodleScore();
        // Band width by integer division: a maximum of 300 gives 60, so bands end at 60, 120, 180,
        // 240 and 300; a maximum of 452 gives 90, and the last band ends at 450.
        int firstBarMarker = mMaxHoodleScore / 5;
        // For example, a score of 150 with a band width of 60 gives 150 / 60 = 2, the third
        // category.
        mSelectedHoodleIndex = getHoodleLevel(
                hoodleDataModel.getHoodleScore(), firstBarMarker);

        String hoodleCategoryTitle = hoodleCategories[mSelectedHoodleIndex];
        // Strips line breaks from the category label so the heading reads on one line.
        hoodleCategoryTitle = hoodleCategoryTitle.replace("\n", "");

        mhoodleTextView = (TextView) mViewContainer
                .findViewById(R.id.hoodle_score_subhead_text);
        mhoodleTextView.setText(App
                .getInstance()
                .getApplicationContext()
                .getString(R.string.hoodle_category_name, hoodleCategoryTitle));
        mHoodleScorePointerView.invalidate();
        mHoodleScorePointerView.setMaxScore(mMaxHoodleScore);
        mHoodleScorePointerView.setMajorTickStep(firstBarMarker);
        mHoodleScorePointerView.setMinorTicks(2);
        // The five bands follow each other in multiples of firstBarMarker, the first starting at
        // 1, and each uses the same colour resource as the matching legend dot set above.
        mHoodleScorePointerView
                .addColoredRange(
                        1,
                        firstBarMarker,
                        App.getInstance().getResources()
                                .getColor(R.color.hoodle_score_pointer_1));
        mHoodleScorePointerView
                .addColoredRange(
                        firstBarMarker,
                        firstBarMarker * 2,
                        App.getInstance().getResources()
                                .getColor(R.color.hoodle_score_pointer_2));
        mHoodleScorePointerView
                .addColoredRange(
                        firstBarMarker * 2,
                        firstBarMarker * 3,
                        App.getInstance().getResources()
                                .getColor(R.color.hoodle_score_pointer_3));
        mHoodleScorePointerView
                .addColoredRange(
                        firstBarMarker * 3,
                        firstBarMarker * 4,
                        App.getInstance().getResources()
                                .getColor(R.color.hoodle_score_pointer_4));
        mHoodleScorePointerView
                .addColoredRange(
                        firstBarMarker * 4,
                        firstBarMarker * 5,
                        App.getInstance().getResources()
                                .getColor(R.color.hoodle_score_pointer_5));

        mHoodleScorePointerView.setHoodleScore(
                hoodleDataModel.getHoodleScore(), true);

    }

    /**
     * Maps a score to a band by how many whole band widths it holds: quotients 0 to 3 map to
     * themselves, and anything larger maps to the last band, 4. A score of exactly 300 on a 300
     * scale gives 300 / 60 = 5, which is band 4.
     */
    private int getHoodleLevel(final int hoodleScore, final int maxRange) {
        switch (hoodleScore / maxRange) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 4;
        }
    }

    @Override
    protected String getHoodleShareText() {

        // The description array is indexed by the same band, so it also needs at least five
        // entries; its text is appended after the formatted category and score.
        String[] hoodleScoreText = getResources().getStringArray(R.array.hoodle_score_desc);
        String[] hoodleCategories = getResources().getStringArray(R.array.hoodle_categories);
        // The same line-break stripping as the heading, so the shared category reads on one line.
        String hoodleScoreCategory = hoodleCategories[mSelectedHoodleIndex];
        hoodleScoreCategory = hoodleScoreCategory.replace("\n", "");

        return getContext()
                .getResources()
                .getString(R.string.hoodle_score_fav_text, hoodleScoreCategory,
                        mHoodleScore) + hoodleScoreText[mSelectedHoodleIndex];
    }

    @Override
    protected void onCardDestroy() {

    }

    @Override
    protected void onContactNameRecived() {

    }

    @Override
    protected void setActionListener(BaseCardViewActionListener actionListener) {
        this.mActionListener = actionListener;

    }

    @Override
    protected String getActionName() {
        return "Hoodle Score";
    }

    @Override
    protected byte getHoodleType() {
        return HoodleFactory.HOODLE_TYPE_SCORE;
    }

}
