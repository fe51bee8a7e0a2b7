/*
 * Draws one dot per page, centred horizontally, with the current page in the primary colour, and
 * turns a tap on the dot row into a smooth scroll of the attached HorizontalPager. The pager moves
 * the highlight through setCurrentPage; setPager reads the page count once, so pages must be added
 * before it is called.
 */
package com.norlenia.ui.tour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.norlenia.App;
import com.norlenia.R;

public class PagerController extends View {

	private Paint paint;
	private int pageCount;
	private int startX;
	private int startY;
	private int RADIUS = 3;
	private int SPACING = 7;
	private int currentPage = 0;
	private HorizontalPager mPager;
	
	public PagerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Radius and spacing start as dp and become pixels here; at 480 dpi, 3 and 7 become 9 and
		// 21.
		RADIUS = convertDpToPixel(RADIUS, context);
		SPACING = convertDpToPixel(SPACING, context);
	}

	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Pixels are dp times densityDpi/160, truncated; at 160 dpi the values stay the same.
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}

	public HorizontalPager getPager() {
		return mPager;
	}

	public void setPager(HorizontalPager pager) {
		mPager = pager;
		setPageCount(pager.size());
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Inverts the drawing layout: with radius 3 and spacing 7 the pitch is 13, and for
				// 6 dots in a 200px view startX is 70, so a tap at x=83 gives (83-70+3+3)/13 = 1.
				// startX is set in onDraw, which must have run first.
				int pageNumber = (int) (event.getX() - startX + RADIUS + SPACING / 2) / ((RADIUS * 2) + SPACING); 
				// A tap just past the last dot's band maps to the last page.
				if (pageNumber == pageCount) {
					pageNumber--;
				}
				if (pageNumber >= 0 && pageNumber < pageCount) {
					mPager.setCurrentItem(pageNumber,true);
				}
				return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Context context = App.getInstance().getApplicationContext();
		startX = getWidth() / 2 - ((pageCount - 1) * ((RADIUS + (SPACING / 2))));
		for (int i = 0; i < pageCount; i++) {
			if (i == currentPage) {
				paint.setColor(context.getResources().getColor(R.color.primary));
			} else {
				paint.setColor(context.getResources().getColor(R.color.guided_tour_dot_color));
			}
			startY = getHeight() / 2;
			canvas.drawCircle(startX + i * ((RADIUS * 2) + SPACING), startY ,RADIUS, paint);
		}
		super.onDraw(canvas);
	}

	public int getPageCount() {
		return pageCount;
	}

	void setPageCount(int pageCount) {
		if (pageCount < 0) {
			throw new IllegalArgumentException("Page count must be a positive number");
		}
		this.pageCount = pageCount;
		
		//If the pager has only one page, then hide the controls.
		this.setVisibility(this.pageCount == 1 ? View.INVISIBLE : View.VISIBLE);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		if (currentPage < 0 || currentPage >= pageCount) {
			//consider a warning.
		}
		this.currentPage = currentPage;
		invalidate();
	}
}
