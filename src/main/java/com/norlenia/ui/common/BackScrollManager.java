package com.norlenia.ui.common;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Scrolls a header that sits behind a list together with the list. While the first row is at the
 * top the header moves up by as many pixels as the row has scrolled, up to the header's maximum
 * offset; once the first row is gone the header stays at that maximum. Reaching the last row asks
 * the header for more rows, once per list size.
 */
public class BackScrollManager {

	public interface ScrollableHeader {
		void setOffset(int offset);

		int getMaximumScrollableHeaderOffset();

		void onLoadMore();
	}

	private final ScrollableHeader mHeader;
	private final ListView mListView;
	private int mLoadMoreRequestedForCount = -1;

	private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int maximumOffset = mHeader.getMaximumScrollableHeaderOffset();
			if (firstVisibleItem != 0) {
				mHeader.setOffset(maximumOffset);
			} else {
				View topRow = view.getChildAt(0);
				int offset = (topRow == null) ? 0 : -topRow.getTop();
				// Example: a first row scrolled 150 px up with a maximum of 400 gives 150; 500 px
				// gives 400.
				mHeader.setOffset(Math.max(0, Math.min(offset, maximumOffset)));
			}

			if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
					&& mLoadMoreRequestedForCount != totalItemCount) {
				mLoadMoreRequestedForCount = totalItemCount;
				mHeader.onLoadMore();
			}
		}
	};

	private BackScrollManager(ScrollableHeader header, ListView listView) {
		mHeader = header;
		mListView = listView;
	}

	/**
	 * Replaces the list's scroll listener.
	 */
	public static void bind(ScrollableHeader header, ListView listView) {
		BackScrollManager manager = new BackScrollManager(header, listView);
		manager.mListView.setOnScrollListener(manager.mScrollListener);
	}
}
