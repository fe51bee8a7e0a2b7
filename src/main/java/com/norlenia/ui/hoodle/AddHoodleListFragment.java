/*
 * Shows the removed ids in a list through AddHoodleListAdapter, and lets the user either tap a
 * row's add button or swipe a row away. A swipe passes each dismissed position to the adapter's
 * onDismiss and then refreshes the list once.
 */
package com.norlenia.ui.hoodle;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlenia.R;
import com.norlenia.hoodle.HoodleManager;
import com.norlenia.ui.common.SwipeDismissListViewTouchListener;

public class AddHoodleListFragment extends ListFragment {

    private ListView mListView = null;
    private AddHoodleListAdapter mAdapter;

    public AddHoodleListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_hoodle_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here, not in onCreateView, because getListView needs the inflated layout, which
        // must contain a ListView with the id android.R.id.list.
        mAdapter = new AddHoodleListAdapter(getActivity(), HoodleManager.getInstance().getRemovedHoodleList());
        mListView = getListView();
        setListAdapter(mAdapter);
        setSwipeView();
    }

    private void setSwipeView() {
        SwipeDismissListViewTouchListener mTouchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive sorted from highest to lowest, so if onDismiss shrinks the
                // list, the lower indexes still point at the same rows.
                for (int position : reverseSortedPositions) {
                    mAdapter.onDismiss(position);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean canDismiss(int position) {
                // Every row can be swiped away.
                return true;
            }
        });

        mListView.setOnTouchListener(mTouchListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
