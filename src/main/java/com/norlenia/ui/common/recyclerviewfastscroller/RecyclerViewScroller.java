/*
 * Contract for scrolling a RecyclerView to a float position and supplying its scroll listener.
 */
package com.norlenia.ui.common.recyclerviewfastscroller;

import android.support.v7.widget.RecyclerView;

public interface RecyclerViewScroller {
  void scrollTo(float pos, boolean smoothScroll);
  void setRecyclerView(RecyclerView recyclerView);
  RecyclerView.OnScrollListener getOnScrollListener();
}
