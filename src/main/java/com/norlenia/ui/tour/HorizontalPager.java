/*
 * Holds an ordered list of PageView objects and shows them in a ViewPager, rebuilding the adapter
 * after every change to the list. Each page gets its view and an integer ID from preparePageView,
 * either when added or lazily when the adapter first needs it. Page-change events go to one
 * internal listener, which forwards them to the registered listeners, moves the PagerController
 * dot and tells pages they were selected or left.
 */
package com.norlenia.ui.tour;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HorizontalPager extends ViewPager {

	private PagerController pagerController;
	private List<PageView> pages = new ArrayList<PageView>();
	/**
	 * selectedPageId is static, so all pagers share it; each pager has its own newlyAddedPageId.
	 * The attribute constructor resets newlyAddedPageId to 0, so page IDs start at 1 again.
	 */
	private static int selectedPageId = 0;
	private int newlyAddedPageId = 0;
	/**
	 * Scale for pages other than the first one an adapter creates; 6/7 is about 0.857, so side
	 * pages look about 14% smaller than a page at 1.0.
	 */
	private float MIN_SCALE = (float)6 / 7;
	private float MAX_SCALE = (float)7 / 7;

	private ArrayList<OnPageChangeListener> onPageChangeListeners = new ArrayList<OnPageChangeListener>();

	public HorizontalPager(Context context) {
		super(context);
		// The internal listener is installed through super so it stays on the ViewPager and is not
		// put into the forwarding list; this constructor reads no attributes.
		super.setOnPageChangeListener(pageChangeListenerForPagerController);
	}

	public HorizontalPager(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		newlyAddedPageId = 0;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HorizontalPager);
		// -1 marks the attribute as absent, so only a value set in XML changes the offscreen
		// limit.
		int offScreenPageLimit = a.getInt(R.styleable.HorizontalPager_offScreenPageLimit, -1);
		if (offScreenPageLimit != -1) {
			setOffscreenPageLimit(offScreenPageLimit);
		}
		a.recycle();
		super.setOnPageChangeListener(pageChangeListenerForPagerController);
	}

	public void setPagerController(PagerController pageController) {
		this.pagerController = pageController;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		onPageChangeListeners.add(listener);
	}
	
	@Override
	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		onPageChangeListeners.remove(listener);
	}
	
	private OnPageChangeListener pageChangeListenerForPagerController = new OnPageChangeListener() {
		// Index of the previously selected page, read when the listener is created and updated
		// after each selection.
		int oldPageIndex = getCurrentItem();
		@Override
		public void onPageSelected(int position) {
			for (OnPageChangeListener custom : onPageChangeListeners) {
				custom.onPageSelected(position);
			}
			if (pagerController != null) {
				pagerController.setCurrentPage(position);
			}
			// Order per selection: custom listeners, the dot indicator, onSelected on the new
			// page, then afterMoved on the previous one; getPage returns null for an index no
			// longer in the list, which the check skips.
			getPage(position).onSelected();
			PageView oldPage = getPage(oldPageIndex);
			if (oldPage != null) {
				oldPage.afterMoved();
			}
			oldPageIndex = getCurrentItem();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			for (OnPageChangeListener custom : onPageChangeListeners) {
				custom.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			for (OnPageChangeListener custom : onPageChangeListeners) {
				custom.onPageScrollStateChanged(state);
			}
		}
	};

	private class HorizontalPagerAdapter extends PagerAdapter {
		private final List<PageView> views;
		private boolean mIsDefaultItemSelected = false;

		public HorizontalPagerAdapter(final List<PageView> views) {
			this.views = views;
		}

		@Override
		public Object instantiateItem(final View container, int position) {
			// Pages added through addPagesWithoutPreparingPageView have no view yet, so it is
			// created here and they receive their ID at this point.
			PageView page = views.get(position);
			View v = page.getPageView();
			if (v == null) {
				preparePageView(page);
				v = page.getPageView();
			}
			// Scroll listeners read this tag back as an Integer to find which child sits at which
			// position.
			v.setTag(position);
			// Only the first view each adapter instance creates starts at full scale and later
			// ones start at MIN_SCALE; every refreshView makes a new adapter, so this starts over.
			if (!mIsDefaultItemSelected) {
				v.setScaleX(MAX_SCALE);
				v.setScaleY(MAX_SCALE);
				mIsDefaultItemSelected = true;
			} else {
				v.setScaleX(MIN_SCALE);
				v.setScaleY(MIN_SCALE);	
			}
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(final View container, int position,
				Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == ((View) obj);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable x, ClassLoader cl) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	private void refreshView() {
		// Remembers the current index before setAdapter and reselects it afterwards; the
		// overridden setCurrentItem also calls onSelected on that page.
		selectedPageId = getCurrentItem();
		this.setAdapter(new HorizontalPagerAdapter(this.pages));
		this.setCurrentItem(selectedPageId);
	}

	public int size() {
		return this.pages.size();
	}

	public void sortCards(final Comparator<? super PageView> comparator) {
		Collections.sort(pages, comparator);
		refreshView();
	}

	public boolean addPages(final Collection<PageView> pages) {
		for (PageView page : pages) {
			preparePageView(page);
		}
		this.pages.addAll(pages);
		refreshView();
		return true;
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// Besides the listener reacting to a selection change, this calls onSelected directly, so
		// one move can reach the page's onSelected twice.
		PageView page = getPage(item);
		if (page != null) {
			page.onSelected();
		}
	}
	
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
		PageView page = getPage(item);
		if (page != null) {
			page.onSelected();
		}
	}

	public boolean addPagesWithoutPreparingPageView(final Collection<PageView> pages) {
		this.pages.addAll(pages);
		refreshView();
		return true;
	}

	private void preparePageView(PageView page) {
		ViewGroup v = page.createView();
		// IDs start at 1 and rise by one per prepared view, so the first three pages added get 1,
		// 2 and 3.
		newlyAddedPageId++;
		page.setPageID(newlyAddedPageId);
		page.setPageView(v);
	}

	public int addPage(final PageView page) {
		preparePageView(page);
		this.pages.add(page);
		refreshView();
		// Returns the ID just assigned by preparePageView, not the page's list index.
		return newlyAddedPageId;
	}
	
	public int addPage(final PageView page, final int index) {
		preparePageView(page);
	    this.pages.add(index, page);
	    refreshView();
	    return newlyAddedPageId;
	}

	public PageView getPage(final int pageIndex) {
		if (pageIndex < 0 || pageIndex >= pages.size()) {
			return null;
		}
		return this.pages.get(pageIndex);
	}

	public PageView getPageWithPageID(int pageID) {
		// -1 is the ID of a page not yet prepared, so it is answered with null before any search.
		if (pageID == -1) {
			return null;
		}
		PageView selectedPage = null;
		for (PageView pageView : pages) {
			if (pageView.getPageID() == pageID) {
				selectedPage = pageView;
				break;
			}
		}
		return selectedPage;
	}

	public int getPageIndexWithPageID(int pageID) {
		int selectedPageIndex = -1;
		for (int i = 0; i < pages.size(); i++) {
			PageView p = pages.get(i);
			if (p.getPageID() == pageID) {
				selectedPageIndex = i;
				break;
			}
		}
		return selectedPageIndex;
	}

	public int getPageIndex(final PageView page) {
		if (page == null) {
			return -1;
		}
		return this.pages.indexOf(page);
	}

	public void removePageWithPageID(int pageID) {
		if (pageID == -1) {
			return;
		}
		for (int i = 0; i < this.pages.size(); i++) {
			PageView p = this.pages.get(i);
			if (p.getPageID() == pageID) {
				// After removal the adapter is rebuilt and the view jumps to the first page,
				// unless the list is now empty.
				this.pages.remove(i);
				refreshView();
				if (this.pages.size() != 0) {
					this.setCurrentItem(0);
				}
				break;
			}
		}
	}

	public void replacePage(final PageView oldPage, final PageView newPage) {
		if (oldPage == null || newPage == null) {
			return;
		}
		int index = this.pages.indexOf(oldPage);
		// The new page keeps the old page's ID and list position and gets a fresh view; the ID
		// counter does not advance.
		newPage.setPageID(oldPage.getPageID());
		this.pages.remove(index);
		this.pages.add(index, newPage);
		newPage.setPageView(newPage.createView());
		refreshView();
	}


	public boolean hasPrevious() {
		if (getCurrentItem() != 0) {
			return true;
		}
		return false;
	}

	public PageView getPreviousPage() {
		if (hasPrevious()) {
			return pages.get(getCurrentItem() - 1);
		}
		return null;
	}

	public boolean hasNext() {
		if (getCurrentItem() < size() - 1) {
			return true;
		} else {
			return false;
		}
	}

	public PageView getNextPage() {
		if (hasNext()) {
			return pages.get(getCurrentItem() + 1);
		}
		return null;
	}

	public PageView getCurrentPage() {
		return pages.get(getCurrentItem());
	}

	public int getCurrentPageIndex() {
		return getCurrentItem();
	}

}
