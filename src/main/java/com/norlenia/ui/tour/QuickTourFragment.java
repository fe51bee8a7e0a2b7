/*
 * Builds the tour screen: inflates a HorizontalPager and a PagerController, fills the pager with
 * one GuidedTourPage per entry in the tour resource arrays and wires pager and dots together.
 * While the user drags, it scales the page being left and the page coming in so the centred page
 * looks larger. onDetach drops its references to both views.
 */
package com.norlenia.ui.tour;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.R;

public class QuickTourFragment extends Fragment {
    private static final String KEY_CURRENT_GUIDE_PAGE_INDEX = "current_guide_page_index";
    private static final int PAGES_COUNT = 6;
    private HorizontalPager pager = null;
    private PagerController controller = null;

	/**
	 * 0.85714287 is 6/7 as a float, matching the starting scale HorizontalPager gives side pages,
	 * so scrolling starts from the same size.
	 */
	private	float MIN_SCALE = (float) 0.85714287;
	private float MAX_SCALE = (float)1.0;


    public static QuickTourFragment newInstance(final String username,
            final String password) {
        return new QuickTourFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.quick_tour_fragment, container, false);
        pager = (HorizontalPager) rootView.findViewById(R.id.horizontal_pager);
        controller = (PagerController) rootView.findViewById(R.id.pager_controller);
        // Pages must be added before setPager, because setPager reads pager.size() once to set the
        // dot count.
        addPages();
        controller.setPager(pager);
        pager.setPagerController(controller);

        int currentGuidePageIndex = 0;
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, so the first page is the fallback.
            currentGuidePageIndex = savedInstanceState.getInt(KEY_CURRENT_GUIDE_PAGE_INDEX);
        }

        pager.setCurrentItem(currentGuidePageIndex);
        pager.setOffscreenPageLimit(3);
        // Goes through HorizontalPager's override, so this joins the forwarded listeners and the
        // pager's own selection handling stays in place.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				//cycle through all the child pages 
				for(int i=0;i<pager.getChildCount();i++){
					View view = pager.getChildAt(i);
					int currentPosition = (Integer)view.getTag();
					if(currentPosition == position){
						// The page at position shrinks from 1 toward 6/7 while the next grows from
						// 6/7 toward 1; at offset 0.5 both are 13/14, about 0.93, and at offset 1
						// they have swapped sizes.
						view.setScaleX(MAX_SCALE-(positionOffset/7));
						view.setScaleY(MAX_SCALE-(positionOffset/7));
					}
					if (currentPosition == position+1){
						view.setScaleX(MIN_SCALE+(positionOffset/7));
						view.setScaleY(MIN_SCALE+(positionOffset/7));
					}
				}
			}

			
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (pager != null) {
            pager.removeAllViews();
            pager = null;
        }

        if (controller != null) {
            controller = null;
        }
    }

    private void addPages() {
        Resources res = getResources();
        TypedArray guideTourBackgroundArray = res.obtainTypedArray(R.array.guided_tour_background_images);
        TypedArray guideTourHelperImgArray = res.obtainTypedArray(R.array.guided_tour_helper_images);
        String[] guideTourDescriptions = res.getStringArray(R.array.guide_tour_descriptions);
        String[] guideTourTitles = res.getStringArray(R.array.guide_tour_titles);

        // The background array sets the page count; the title, description and helper-image arrays
        // are read at the same i, so each needs at least as many entries. A missing resource ID
        // comes back as -1.
        for (int i = 0; i < guideTourBackgroundArray.length(); i++) {
            int backgroundResId = guideTourBackgroundArray.getResourceId(i, -1);
            int helperImgResId = guideTourHelperImgArray.getResourceId(i, -1);
            GuidedTourPage page = new GuidedTourPage(getActivity(), backgroundResId,
                    guideTourTitles[i], guideTourDescriptions[i], helperImgResId, i);
            pager.addPage(page);
        }
        guideTourBackgroundArray.recycle();
        guideTourHelperImgArray.recycle();
    }
}
