/*
 * Shows the search history in a RecyclerView and runs the delete flow for it. onCreateView builds
 * the views and a SearchHistoryAdapter, and onStart loads every history row from SearchHistoryDao
 * into the adapter, switching the empty view on or off. When the adapter reports a delete tap, the
 * fragment stores the delete type and shows a confirmation dialog. onPositiveButtonPressed then
 * deletes either the selected numbers or everything and reloads the list. mDeleteHistoryType
 * carries the choice from the dialog to its answer, so the positive button relies on
 * showDeleteSearchHistoryDialog having run first.
 */
package com.norlenia.ui.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.norlenia.R;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.storage.SearchHistoryDao;
import com.norlenia.ui.common.DividerItemDecoration;
import com.norlenia.ui.settings.DeleteCallLogDialogFragment;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.PlatformUtilities;

import java.util.List;

public class SearchByNameNumberFragment extends Fragment {

    private SearchHistoryAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private RelativeLayout mSearchRelativeLayout;
    private SearchHistoryDao mSearchHistoryDao = null;
    /**
     * Delete type values the adapter passes to onDeleteButtonClicked: -1 deletes every entry, and
     * 0 deletes only the phone numbers selected in the adapter.
     */
    public static final int SEARCH_HISTORY_TYPE_ALL = -1;
    public static final int SEARCH_HISTORY_TYPE_SELECTED = 0;
    /**
     * Set when the dialog is shown, and read by getDeleteDialogTitle and onPositiveButtonPressed.
     */
    private int mDeleteHistoryType;
    /**
     * Bridges the adapter's header delete button to this fragment's confirmation dialog.
     */
    private SearchHistoryAdapter.SearchHistoryAdapterEventListener mAdapterEventListener =
            new SearchHistoryAdapter.SearchHistoryAdapterEventListener() {

                @Override
                public void onDeleteButtonClicked(int deleteButtonType) {
                    showDeleteSearchHistoryDialog(deleteButtonType);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.search_fragment_layout, container, false);
        mSearchRelativeLayout = (RelativeLayout) rootLayout.findViewById(R.id.name_search_relative_layout);
        // Tapping the search area shows an interstitial ad and opens the search screen.
        mSearchRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBtnClicked();
            }
        });
        mSearchHistoryDao = new SearchHistoryDao();
        mAdapter = new SearchHistoryAdapter(getActivity(), mAdapterEventListener);
        mRecyclerView = (RecyclerView) rootLayout.findViewById(R.id.search_history_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The divider is inset on the left and right by the two dimension resources.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.search_history_recyclerview_padding_left), getResources()
                        .getDimensionPixelOffset(R.dimen.search_history_recyclerview_padding_right)));
        // The list changes size as history is loaded and deleted.
        mRecyclerView.setHasFixedSize(false);
        if (PlatformUtilities.isVersion21orAbove21()) {
            // On API 21 and above the list stops taking part in nested scrolling, so it sends no
            // nested scroll events to a scrolling parent.
            mRecyclerView.setNestedScrollingEnabled(false);
        }
        mRecyclerView.setAdapter(mAdapter);

        mEmptyView = rootLayout.findViewById(R.id.search_emptyView);
        return rootLayout;
    }

    /**
     * Gets half the height of the screen in pixels
     */
    private int getScreenHeight(Context context) {
        Point size = new Point();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getSize(size);
        return size.y / 2;
    }

    public void searchBtnClicked() {
        AdsProvider.getInstance().showInterstitialAds("search-interstitial");
        startActivity(IntentFactory.getSearchScreenIntent(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start makes the list match the database each time the fragment
        // becomes visible again.
        getAllSearchHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null makes the adapter close the cursor it holds and clear its lists.
        mAdapter.setCursor(null);
    }

    /**
     * Retrieve all search history and show it in the list view
     */
    private void getAllSearchHistory() {
        // mSearchHistoryDao is created in onCreateView, so before the view exists this does
        // nothing.
        if (mSearchHistoryDao != null) {
            Cursor cursor = mSearchHistoryDao.getAllSearchHistory();
            // Both branches give the adapter the cursor, even an empty or null one, and only the
            // empty view's visibility differs. A null cursor gives the adapter an item count of 0.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                mAdapter.setCursor(cursor);
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(View.GONE);
            } else {
                mAdapter.setCursor(cursor);
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public List<String> getDeleteList() {
        return mAdapter.getSelectedDeleteList();
    }

    public void handleBackInDeletMode() {
        // Back first clears any selection; only with nothing selected does it finish the activity.
        if ((getDeleteList() != null) && (getDeleteList().size() > 0)) {

            mAdapter.clearHistoryToDelete();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Show delete dialog
     */
    public void showDeleteSearchHistoryDialog(int deleteButtonType) {
        // The type is stored before the title is built, because getDeleteDialogTitle reads it.
        mDeleteHistoryType = deleteButtonType;
        DeleteCallLogDialogFragment deleteCallLogDialogFragment =
                DeleteCallLogDialogFragment.newInstance(getDeleteDialogTitle());
        deleteCallLogDialogFragment.show(getFragmentManager(), "deleteCallLogDialog");
    }

    private String getDeleteDialogTitle() {
        String message = "";
        // For example, type 0 with nothing selected returns the empty initial message, and any
        // type other than -1 or 0 uses the generic confirm message.
        switch (mDeleteHistoryType) {
            case SEARCH_HISTORY_TYPE_ALL:
                message = this.getString(R.string.delete_search_history_all);
                break;
            case SEARCH_HISTORY_TYPE_SELECTED:
                if ((getDeleteList() != null) && (getDeleteList().size() > 0)) {
                    message = this.getString(R.string.delete_search_history_selected);
                }
                break;
            default:
                message = this.getString(R.string.delete_search_history_confirm_message);
                break;
        }
        return message;
    }

    public void onPositiveButtonPressed() {
        // Delete mode ends before deleting; the reload then calls setCursor, which also clears the
        // selection.
        mAdapter.mIsDeleteMode = false;
        if (mDeleteHistoryType == SEARCH_HISTORY_TYPE_SELECTED) {
            // getDeleteList returns the adapter's own selection list, so it must be read here,
            // before getAllSearchHistory clears it.
            mSearchHistoryDao.deleteSelectedSearchHistory(getDeleteList());
            getAllSearchHistory();
        } else if (mDeleteHistoryType == SEARCH_HISTORY_TYPE_ALL) {
            mSearchHistoryDao.deleteAll();
            getAllSearchHistory();
        }
    }

    /**
     * Cancelling leaves both the history and the current selection unchanged.
     */
    public void onNegativeButtonPressed() {
        return;
    }
}
