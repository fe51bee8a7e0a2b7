/*
 * Lists the calls for one phone number on the contact card, with a total-duration header first and
 * an optional load-more footer last. setCursor or mergeCursorToExistingCursor hands in call-log
 * rows, and prepareCallLogList scans them. The scan keeps only rows whose number matches, records
 * their cursor positions in mPositionCache and sums their durations. Binding an item moves the
 * cursor to its cached position and builds a CallHistoryModel from that row. The footer exists
 * only while call-log backup is enabled and the CallFetcher reports more calls to load.
 */
package com.norlenia.ui.contactcard;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.R;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

public class CallsHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Holds rows for any number; only positions listed in mPositionCache are shown.
     */
    private Cursor mCursor;
    private Context mContext;
    private String mPhoneNumber;
    private CallFetcher mCallFetcher;
    /**
     * Maps adapter position to cursor row. Key 0 is the header and keys 1..n are the matching rows
     * in cursor order, so size() is n + 1.
     */
    private SparseIntArray mPositionCache;
    /**
     * Sum of the CallLog DURATION column over the matching rows; the header is shown only when it
     * is above zero.
     */
    private long duration;

    /**
     * Last header and footer holders created, kept so their views can be changed outside of
     * binding.
     */
    AdapterHeaderView adapterHeaderView;
    AdapterFooterView adapterFooterView;

    public CallsHistoryAdapter(Context context, CallFetcher callFetcher, String phoneNumber) {
        this.mContext = context;
        this.mPhoneNumber=phoneNumber;
        mCallFetcher=callFetcher;
        mPositionCache = new SparseIntArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.total_duration_header_layout, parent, false);
            adapterHeaderView = new AdapterHeaderView(v,mContext);
            return adapterHeaderView;
        } else if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_history_item, parent, false);
            v.setFocusable(true);
            return new AdapterViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_footer_layout, parent, false);
            adapterFooterView = new AdapterFooterView(v,mContext);
            return adapterFooterView;
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdapterHeaderView) {
            AdapterHeaderView headerHolder = (AdapterHeaderView) holder;
            // A zero total hides the whole header row, not just its text.
            if (duration>0){
                headerHolder.itemView.setVisibility(View.VISIBLE);
                headerHolder.getCallLogDurationLayout().setVisibility(View.VISIBLE);
                headerHolder.getTotalDurationTextView().setVisibility(View.VISIBLE);
                headerHolder.getTotalDurationTextView().setText(mContext.getString(R.string.total_duration,Utilities.getDurationAsString(duration)));
            } else{
                headerHolder.itemView.setVisibility(View.GONE);
                headerHolder.getCallLogDurationLayout().setVisibility(View.GONE);
                headerHolder.getTotalDurationTextView().setVisibility(View.GONE);
            }
        } else if (holder instanceof AdapterViewHolder) {
            AdapterViewHolder itemHolder = (AdapterViewHolder) holder;
            // Positions from 1 map through the cache to a cursor row. For example, if rows 1 and 3
            // of five matched, position 2 reads row 3.
            int itemPosition = mPositionCache.get(position);
            mCursor.moveToPosition(itemPosition);
            itemHolder.displayView(getContactFromCursor(),mContext);
        } else if (holder instanceof AdapterFooterView) {
            AdapterFooterView adapterFooterView = (AdapterFooterView) holder;
            adapterFooterView.getTextTitle().setText(mContext.getResources().getString(R.string.show_past_history));
        }
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        // The footer sits just past the last item, at index size(), and only while more calls can
        // be loaded. For example, a cache of size 3 puts it at position 3.
        return position == mPositionCache.size() && Utilities.isBackupCallLogEnabled() && mCallFetcher.hasMoreCallsToLoad();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else if (isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        if (mCursor != null) {
            int entryCount = mPositionCache.size();
            // An empty cursor leaves the cache empty, so the count is 0. A cursor whose rows all
            // belong to other numbers still gives size 1, which is only the header slot. Otherwise
            // one slot is added for the footer: size 3 gives 4.
            if (entryCount > 0 && Utilities.isBackupCallLogEnabled() && mCallFetcher.hasMoreCallsToLoad()) {
                entryCount += 1;
            }
            return entryCount;
        } else {
            return 0;
        }
    }

    /**
     * Reads the row the cursor points at, so moveToPosition must come first. A missing _ID column
     * leaves the call id at -1.
     */
    private CallHistoryModel getContactFromCursor() {
        int callType = mCursor.getInt(mCursor.getColumnIndex(CallLog.Calls.TYPE));
        long duration = mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls.DURATION));
        long date = mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls.DATE));
        int idColId = mCursor.getColumnIndex(CallLog.Calls._ID);
        long callId = -1;
        if(idColId != -1) {
            callId = mCursor.getLong(idColId);
        }
        boolean isBlocked = isCallIdBlocked(callType, callId);
        final String dateValue = Utilities.getFormattedDate(date);
        CallHistoryModel callHistoryModel = new CallHistoryModel();
        // The adapter's number is stored instead of the row's, since only matching rows reach
        // here.
        callHistoryModel.setPhoneNumber(mPhoneNumber);
        callHistoryModel.setCallID(callId);
        callHistoryModel.setCallType(callType);
        callHistoryModel.setDate(date);
        callHistoryModel.setDateValue(dateValue);
        callHistoryModel.setDuration(duration);
        callHistoryModel.setIsBlocked(isBlocked);
        return callHistoryModel;
    }

    protected boolean isCallIdBlocked(int callType, long callId) {
        if(callId == -1) {
            // Without a call id, fall back to the blocked call type
            return callType == CallLogQuery.CALL_TYPE_BLOCKED;
        } else {
            // With an id, the blocked state comes from DetailController instead of from the call
            // type.
            return DetailController.getInstance().isCallIdBlocked(callId);
        }
    }

    private void resetCache() {
        mPositionCache.clear();
    }

    public void setCursor(Cursor cursor) {
        // A different previous cursor is closed; passing the same cursor again keeps it open.
        if (mCursor != null && mCursor != cursor) {
            mCursor.close();
            mCursor = null;
        }
        mCursor = cursor;
        // The cache is cleared before the null check, so a null cursor leaves the list empty.
        resetCache();
        if (mCursor == null) {
            return;
        }
        prepareCallLogList(mCursor);
    }

    public void mergeCursorToExistingCursor(Cursor callLogCursor){
        if(callLogCursor == mCursor) {
            return;
        }
        // The new rows follow the current ones, and the whole merged cursor is scanned from its
        // start, so the cache and the total cover both. The earlier cursor is kept as part of the
        // merge.
        mCursor = new MergeCursor(new Cursor[]{mCursor, callLogCursor});
        resetCache();
        if (mCursor == null) {
            return;
        }
        prepareCallLogList(mCursor);
    }

    private void prepareCallLogList(Cursor mCursor){
        long duration = 0;
        // The total is reset before the scan, so an empty cursor leaves it at zero.
        this.duration = 0;
        if (mCursor.getCount()==0){
            this.duration = 0;
            return;
        }

        // Key 0 reserves the header slot.
        mPositionCache.append(0, 0);
        int i = 1;
        // A new cursor or MergeCursor starts before its first row, so this loop visits every row.
        while (mCursor.moveToNext()) {
            final String number = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));
            if (equalNumbers(number, mPhoneNumber) ) {
                mPositionCache.append(i++, mCursor.getPosition());
                // For example, matching rows with durations 60 and 30 give a total of 90.
                duration += mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls.DURATION));
            }
        }
        this.duration = duration;
        // Refreshes a header that already exists right away, because the scan changes the total
        // without rebinding it.
        updateTotalDurationView();
    }

    /**
     * Repeats the header branch of onBindViewHolder on the stored holder. It does nothing until a
     * header has been created.
     */
    public void updateTotalDurationView(){
        if (adapterHeaderView !=null && adapterHeaderView.itemView!=null &&
                adapterHeaderView.getTotalDurationTextView()!=null){
            if (duration>0){
                adapterHeaderView.itemView.setVisibility(View.VISIBLE);
                adapterHeaderView.getCallLogDurationLayout().setVisibility(View.VISIBLE);
                adapterHeaderView.getTotalDurationTextView().setVisibility(View.VISIBLE);
                adapterHeaderView.getTotalDurationTextView().setText(mContext.getString(R.string.total_duration,Utilities.getDurationAsString(duration)));
            } else{
                adapterHeaderView.itemView.setVisibility(View.GONE);
                adapterHeaderView.getCallLogDurationLayout().setVisibility(View.GONE);
                adapterHeaderView.getTotalDurationTextView().setVisibility(View.GONE);
            }
        }
    }

    private boolean equalNumbers(String number, String requestedNumber) {
        // PhoneNumberUtils.compare matches numbers written in different formats, not just
        // identical strings.
        return PhoneNumberUtils.compare(number, requestedNumber);
    }

    public void updateFooterViewText(String title){
        if (adapterFooterView !=null){
            if (adapterFooterView.getTextTitle()!=null){
                adapterFooterView.getTextTitle().setText(title);
            }
        }
    }

    /**
     * Both hide and show act only on the most recently created footer holder.
     */
    public void hideFooterView(){
        if (adapterFooterView !=null && adapterFooterView.itemView!=null){
            adapterFooterView.itemView.setVisibility(View.GONE);
            adapterFooterView.getTextTitle().setVisibility(View.GONE);
        }
    }

    public void showFooterView(){
        if (adapterFooterView !=null && adapterFooterView.itemView!=null){
            adapterFooterView.itemView.setVisibility(View.VISIBLE);
            adapterFooterView.getTextTitle().setText(R.string.show_past_history);
        }
    }

    /**
     * Tells whether older calls remain, which gates the footer in both the item count and the view
     * type.
     */
    public interface CallFetcher{

        public boolean hasMoreCallsToLoad();
    }
}
