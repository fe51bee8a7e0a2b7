/*
 * Adapter that turns a search history cursor into rows. Row 0 is a header with a delete button,
 * followed by history entries, and when adStatus is true ad rows sit at positions 1, 10 and 20.
 * setCursor closes the previous cursor, copies each row into a SearchHistoryModel list and clears
 * the selection. getItemCount, getItemViewType and onBindViewHolder then map adapter positions
 * onto that list. A tap opens the search screen, a long press enters delete mode and toggles the
 * number in mSelectedHistoryList, and the header's delete button reports "selected" or "all" to
 * the listener.
 */
package com.norlenia.ui.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.norlenia.R;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = SearchHistoryAdapter.class.getSimpleName();
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ADS = 2;
    /**
     * The adapter owns this cursor and closes it when setCursor replaces it.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * Entries copied from the cursor; adapter positions map into it after subtracting the header
     * and ad rows.
     */
    private List<SearchHistoryModel> mSearchHistorylList;
    /**
     * While true, a tap on an entry toggles its selection instead of opening the search screen.
     * The fragment resets it after a confirmed delete.
     */
    public boolean mIsDeleteMode = false;
    private SearchHistoryAdapterEventListener mSearchHistoryAdapterEventListener;
    /**
     * Phone numbers marked for deletion. handleDeleteSelection checks membership before adding, so
     * a number appears at most once.
     */
    protected List<String> mSelectedHistoryList;
    /**
     * getAdId cycles through adIds, with adCount as the next index.
     */
    private String[] adIds;
    private int adCount;
    /**
     * Turns on the ad rows and the position offsets that go with them.
     */
    private boolean adStatus;
    private int adsRepeatCount;

    public SearchHistoryAdapter(Context context,
            SearchHistoryAdapterEventListener searchHistoryAdapterEventListener) {
        mContext = context;
        mSearchHistorylList = new ArrayList<SearchHistoryModel>();
        mSearchHistoryAdapterEventListener = searchHistoryAdapterEventListener;
        mSelectedHistoryList = new ArrayList<String>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View headerView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_header_layout, parent,
                            false);
            headerView.setFocusable(true);
            SearchHistoryAdapterHeaderView searchHistoryAdapterHeaderView =
                    new SearchHistoryAdapterHeaderView(headerView);
            // The header's delete button decides between deleting the selection and deleting
            // everything.
            searchHistoryAdapterHeaderView.deleteButton.setOnClickListener(mDeleteActionListener);
            return searchHistoryAdapterHeaderView;
        } else if (viewType == TYPE_ITEM) {
            View itemView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_item, parent, false);
            itemView.setFocusable(true);
            SearchHistoryAdapterViewHolder searchHistoryAdapterViewHolder =
                    new SearchHistoryAdapterViewHolder(itemView);
            // Both listeners read the SearchHistoryModel that onBindViewHolder stores as the tag
            // of primaryView.
            searchHistoryAdapterViewHolder.primaryView.setOnClickListener(mActionListener);
            searchHistoryAdapterViewHolder.primaryView.setOnLongClickListener(mLongClickActionListener);
            return searchHistoryAdapterViewHolder;
        } else if (viewType == TYPE_ADS) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_list_item, parent, false);
            return new AdHolder(view);

        } else {
            // Any view type other than the three constants is rejected.
            throw new RuntimeException("there is no type that matches the type " + viewType
                    + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchHistoryAdapterHeaderView) {
            SearchHistoryAdapterHeaderView searchHistoryAdapterHeaderView = (SearchHistoryAdapterHeaderView) holder;
            // The header row is shown only when the adapter has rows.
            if (getItemCount() > 0) {
                searchHistoryAdapterHeaderView.itemView.setVisibility(View.VISIBLE);
                searchHistoryAdapterHeaderView.getSearchHistoryHeaderLayout().setVisibility(View.VISIBLE);
            } else {
                searchHistoryAdapterHeaderView.itemView.setVisibility(View.GONE);
                searchHistoryAdapterHeaderView.getSearchHistoryHeaderLayout().setVisibility(View.GONE);
            }
        } else if (holder instanceof SearchHistoryAdapterViewHolder) {
            SearchHistoryAdapterViewHolder searchHistoryAdapterViewHolder =
                    (SearchHistoryAdapterViewHolder) holder;
            SearchHistoryModel searchHistoryModel;
            // With ads, a header and an ad precede the entries, so position 2 maps to entry 0, and
            // each later ad row above the position shifts the entry index by one more.
            // Without ads, position 1 maps to entry 0.
            if (adStatus) {
                // For example, position 12 gives offset 3 and entry 9: rows 2 to 9 hold entries 0
                // to 7, and row 10 is an ad.
                int offset = position > 20 ? 4 : (position > 10 ? 3 : 2);
                searchHistoryModel = mSearchHistorylList.get(position - offset);
            } else {
                searchHistoryModel = mSearchHistorylList.get(position - 1);
            }
            // The model remembers its adapter position so handleDeleteSelection can refresh
            // exactly this row.
            searchHistoryModel.setPosition(position);
            searchHistoryAdapterViewHolder.displayView(searchHistoryModel, mContext);
            searchHistoryAdapterViewHolder.primaryView.setTag(searchHistoryModel);
            boolean isMarkedForDelete = isMarkedToDelete(searchHistoryModel.getPhoneNumber());
            // The activated state and the background both reflect whether this number is selected.
            holder.itemView.setActivated(isMarkedForDelete);
            if (isMarkedForDelete) {
                searchHistoryAdapterViewHolder.primaryView.setBackgroundResource(R.color.call_item_delete_bg);
            } else {
                searchHistoryAdapterViewHolder
                        .primaryView.setBackgroundResource(R.drawable.white_background_button_selector);
            }
        } else if (holder instanceof AdHolder) {
            // nativeBannerCount counts native banner requests. Only indexes 0 to 2 are requested,
            // and later ad rows bind without a request. On IndexOutOfBoundsException the row is
            // left without a banner.
            if (nativeBannerCount < 3) {
                try {
                    AdsProvider
                            .getInstance().showNativeBanner(nativeBannerCount, "home-searchby-list", ((AdHolder) holder).frameLayout);
                } catch (IndexOutOfBoundsException e) {

                }
                // The counter advances even when the banner call throws, so a failed index still
                // uses up one of the three requests.
                nativeBannerCount = nativeBannerCount + 1;
            }
            holder.itemView.setTag("ads");
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        if (adStatus) {
            // With the header at 0, the first ad sits directly below it and two more sit at fixed
            // positions further down.
            if (position == 1 || position == 10 || position == 20) {
                return TYPE_ADS;
            } else {
                return TYPE_ITEM;
            }
        } else {
            return TYPE_ITEM;
        }

    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (mCursor != null) {
            count = mSearchHistorylList.size();
            // Worked counts with ads: 5 entries give 7 rows, 12 give 15 and 20 give 24. Without
            // ads, 5 entries give 6 rows. Zero entries give 0 either way, so no header is shown
            // for an empty list.
            if (count > 0 && adStatus) {
                if (count > 17) {
                    count = count + 4;
                } else if (count > 8) {
                    count = count + 3;
                } else if (count >= 1) {
                    count = count + 2;
                }
            } else if (count > 0) {
                // one extra row for the header
                count = count + 1;
            }
            return count;
        } else {
            return count;
        }
    }

    /**
     * Reset the content of search history list
     */
    private void resetCache() {
        mSearchHistorylList.clear();
        mSelectedHistoryList.clear();
    }

    /**
     * Update cursor position and update internal search history list
     */
    public void setCursor(Cursor cursor) {

        // Each cursor handed in is closed when the next one, or null, replaces it.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mCursor = cursor;
        // resetCache also clears the selection, so every reload drops the selected numbers.
        resetCache();
        if (mCursor == null) {
            return;
        }
        prepareSearchHistoryList(mCursor);
    }

    /**
     * Update search history list according to the cursor data
     */
    private void prepareSearchHistoryList(Cursor historyCursor) {
        List<SearchHistoryModel> searchHistoryList = new ArrayList<SearchHistoryModel>();
        if ((historyCursor != null) && (historyCursor.getCount() > 0)) {

            // Columns are looked up by name on each row; the formatted date is stored next to the
            // raw timestamp, which openSearchScreen passes on.
            for (boolean hasData = historyCursor.moveToFirst(); hasData; hasData = historyCursor.moveToNext()) {

                String phoneNumber =
                        historyCursor.getString(historyCursor.getColumnIndex("search_phone_number"));
                long lastSearchedTime =
                        historyCursor.getLong(historyCursor.getColumnIndex("search_last_time_stamp"));
                String dateValue = Utilities.getFormattedDate(lastSearchedTime);

                SearchHistoryModel searchHistoryModel = new SearchHistoryModel();
                searchHistoryModel.setPhoneNumber(phoneNumber);
                searchHistoryModel.setDate(lastSearchedTime);
                searchHistoryModel.setDateValue(dateValue);

                searchHistoryList.add(searchHistoryModel);
            }
        }
        // The cleared list is swapped for a new one rather than refilled.
        mSearchHistorylList = searchHistoryList;
    }

    /**
     * Open the search screen with the selected search history entry
     */
    private void openSearchScreen(SearchHistoryModel searchHistoryModel) {
        Intent intent = IntentFactory.getSearchScreenIntent(mContext);
        // The search screen receives the number and its last search time as the extras
        // "search_string" and "search_string_time".
        intent.putExtra("search_string", searchHistoryModel.getPhoneNumber());
        intent.putExtra("search_string_time", searchHistoryModel.getDate());
        mContext.startActivity(intent);

    }

    private final View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SearchHistoryModel searchHistoryModel = (SearchHistoryModel) view.getTag();
            if (searchHistoryModel != null) {
                // Taps act only when the adapter was built with an AppMainActivity context.
                if ((mContext != null) && (mContext instanceof AppMainActivity)) {
                    if (mIsDeleteMode) {
                        //Delete mode: select it or remove it from selected
                        handleDeleteSelection(searchHistoryModel);
                    } else {
                        openSearchScreen(searchHistoryModel);
                    }
                }
            }
        }
    };
    private final View.OnLongClickListener mLongClickActionListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            SearchHistoryModel searchHistoryModel = (SearchHistoryModel) view.getTag();
            if (searchHistoryModel != null) {
                if ((mContext != null) && (mContext instanceof AppMainActivity)) {
                    // A long press enters delete mode and toggles the pressed entry. Returning
                    // true consumes the event, so no click follows it.
                    mIsDeleteMode = true;
                    handleDeleteSelection(searchHistoryModel);
                }
            }
            return true;
        }
    };

    private final View.OnClickListener mDeleteActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onDeleteAllClicked();
        }
    };

    private void onDeleteAllClicked() {
        // A non-empty selection asks for "delete selected" (0); otherwise the request is "delete
        // all" (-1).
        if ((mSelectedHistoryList != null) && (mSelectedHistoryList.size() > 0)) {
            //flag delete selected search history
            mSearchHistoryAdapterEventListener.onDeleteButtonClicked(SearchByNameNumberFragment.SEARCH_HISTORY_TYPE_SELECTED);
        } else {
            mSearchHistoryAdapterEventListener.onDeleteButtonClicked(SearchByNameNumberFragment.SEARCH_HISTORY_TYPE_ALL);
        }
    }

    private void handleDeleteSelection(SearchHistoryModel searchHistoryModel) {
        String phoneNumber = searchHistoryModel.getPhoneNumber();
        // The number toggles between selected and unselected, and only its own row is rebound to
        // update the highlight.
        if (!isMarkedToDelete(phoneNumber)) {
            addToSelectedSearchHistoryList(phoneNumber);
            notifyItemChanged(searchHistoryModel.getPosition());
        } else {
            removeFromSelectedSearchHistoryList(phoneNumber);
            notifyItemChanged(searchHistoryModel.getPosition());
        }
    }

    protected void addToSelectedSearchHistoryList(String phoneNumber) {
        mSelectedHistoryList.add(phoneNumber);
    }

    protected void removeFromSelectedSearchHistoryList(String phoneNumber) {
        mSelectedHistoryList.remove(phoneNumber);
        // Deselecting the last number leaves delete mode.
        if (mSelectedHistoryList.size() == 0) {
            mIsDeleteMode = false;
        }
    }

    protected boolean isMarkedToDelete(String phoneNumber) {
        if ((mSelectedHistoryList != null) && (mSelectedHistoryList.size() > 0)) {
            // Matching uses String equality on the phone number, so two entries with the same
            // number are selected together.
            return mSelectedHistoryList.contains(phoneNumber);
        } else {
            return false;
        }
    }

    protected int getCountOfDeleteMarked() {
        if (mSelectedHistoryList != null) {
            return mSelectedHistoryList.size();
        } else {
            return 0;
        }

    }

    /**
     * This returns the adapter's own list, so later clears, such as in resetCache, show through to
     * callers.
     */
    public List<String> getSelectedDeleteList() {
        return mSelectedHistoryList;
    }

    public void clearHistoryToDelete() {
        mIsDeleteMode = false;
        if (mSelectedHistoryList != null) {
            mSelectedHistoryList.clear();
            // Every row is rebound so that all highlights disappear.
            notifyDataSetChanged();
        }
    }

    public interface SearchHistoryAdapterEventListener {

        /**
         * @param type 0 indicates delete selected and -1 indicates delete all
         */
        public void onDeleteButtonClicked(int type);
    }

    /**
     * Counts native banner requests made while binding ad rows; onBindViewHolder stops requesting
     * once it reaches 3.
     */
    public int nativeBannerCount = 0;

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * *******************************************************************************************
     * ****************** ADS HELPERS **********
     * ******************************************************************************************
     */
    class AdHolder extends RecyclerView.ViewHolder {

        FrameLayout frameLayout;

        AdHolder(View itemView) {
            super(itemView);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.ads_container);
        }
    }

    /**
     * Puts the ad's headline, body and advertiser on white text views. The image view gets the
     * logo if one exists, otherwise the first image. setNativeAd comes last, after every asset
     * view is registered.
     */
    private void displayAdContents(NativeContentAdView adView, NativeContentAd contentAd) {

        TextView headlineView = (TextView) adView.findViewById(R.id.ads_headline);
        headlineView.setText(contentAd.getHeadline());
        headlineView.setBackgroundColor(Color.WHITE);
        adView.setHeadlineView(headlineView);

        TextView captionView = (TextView) adView.findViewById(R.id.ads_caption);
        captionView.setText(contentAd.getBody());
        captionView.setBackgroundColor(Color.WHITE);
        adView.setBodyView(captionView);

        TextView authorView = (TextView) adView.findViewById(R.id.ads_author);
        authorView.setText(contentAd.getAdvertiser());
        authorView.setBackgroundColor(Color.WHITE);
        adView.setAdvertiserView(authorView);

        ImageView imageView = (ImageView) adView.findViewById(R.id.ads_image);

        if (contentAd.getLogo() != null) {
            imageView.setImageDrawable(contentAd.getLogo().getDrawable());
            adView.setLogoView(imageView);
        } else if (!contentAd.getImages().isEmpty() && contentAd.getImages().get(0) != null) {
            imageView.setImageDrawable(contentAd.getImages().get(0).getDrawable());
            adView.setImageView(imageView);
        }

        adView.setNativeAd(contentAd);
    }

    /**
     * Hands out ids round-robin: with 3 ids it returns indexes 0, 1, 2, 0 and so on. With no array
     * set it returns without moving the counter.
     */
    private String getAdId() {
        if (adIds == null) {
            return "";
        }
        if (adCount == adIds.length) {
            adCount = 0;
        }
        String adId = adIds[adCount];
        adCount++;
        return adId;
    }
}
