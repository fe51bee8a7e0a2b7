/*
 * Shows the device call log in a RecyclerView filtered by call type, and adds three features on
 * top: paging older records from a backup source, lazy loading of contact names and thumbnails for
 * visible rows, and a multi-select delete mode. A local query through CallLogQueryHandler fills
 * the adapter. The date of the cursor's last row becomes mTimeStamp, which each later page request
 * passes to BackupCallLogRequestManager, and returned cursors are merged into the adapter. A set
 * of flags (mShowLoadMore, mLoadMoreAlreadyClicked, mHasMoreCallLogsToLoad,
 * isCallLogLoadRequestRunning) decides whether the footer, the empty-view button or an automatic
 * scroll load is used. Changing the filter or finishing a delete resets those flags and re-runs
 * the local query, while delete mode swaps the filter header for a delete header and tells the
 * host activity.
 */
package com.norlenia.ui.calllog;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.backup.calllog.BackupCallLogRequestListener;
import com.norlenia.backup.calllog.BackupCallLogRequestManager;
import com.norlenia.backup.calllog.ClearCallLogRequestManager;
import com.norlenia.logger.Logger;
import com.norlenia.model.ClearCallLogModel;
import com.norlenia.request.RequestListener;
import com.norlenia.services.backup.BackupCallLogIntentService;
import com.norlenia.services.phonebook.CallLogSyncService;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.queryhandler.QueryHandler;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.common.DividerItemDecoration;
import com.norlenia.ui.common.EmptyLoader;
import com.norlenia.ui.common.ViewData;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.settings.DeleteCallLogDialogFragment;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for both popup menus, and as a contact-change listener registered in
 * onCreate and removed in onDestroy.
 */
public class CallLogFragment extends Fragment implements DataChangeObserver.ContactChangedListener, PopupMenu.OnMenuItemClickListener {
    private static String TAG = "CallLogFragment";

    /**
     * Implemented by the host activity, which onAttach casts to. onDeleteViewSelected fires when
     * delete mode starts and OnDeleteViewRemoved when it ends.
     */
    public interface CallLogDeleteActionListener {
        void onDeleteViewSelected();
        void OnDeleteViewRemoved();
    }
    private RecyclerView mRecyclerView;
    /**
     * Scroll metrics refreshed on each onScrolled call and used only there to detect that the end
     * of the list is in view.
     */
    int visibleItemCount;
    int totalItemCount;
    int pastVisiblesItems;
    private CallLogAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ImageView mCallFilterButton;
    private TextView mCallFilterTv;
    private View mEmptyView;
    private TextView mEmptyViewLoadMoreButton;
    /**
     * Becomes true once the first local query result is bound; together with mEmptyLoaderRunning
     * it lets the empty loader be destroyed only once.
     */
    private boolean mCallLogFetched;

    private int mCallTypeFilter = CallLogQuery.CALL_TYPE_ALL;

    /**
     * Loader id for the EmptyLoader started in onStart; the same id is used to destroy it.
     */
    private final int EMPTY_LOADER_ID = 0;
    private boolean mEmptyLoaderRunning;

    /**
     * Anchor for backup paging. It is set to now before each local query, then to the date column
     * of the last row of each bound or merged cursor, and it is passed to loadCallLogs.
     */
    private long mTimeStamp = System.currentTimeMillis();
    /**
     * Message code for the delayed request of names and thumbnails for visible rows.
     */
    private final int REQUEST_VISIBLE_CALLS_DATA = 0;


    /**
     * True when the running page load was started from the list footer and false when it came from
     * the empty-view button; the response handler uses it to decide which of the two to hide.
     */
    private boolean mLoadMoreFromFooterFlag = true;
    /**
     * True while the "show past history" prompt is offered instead of loading automatically;
     * cleared once the user asks for history.
     */
    private boolean mShowLoadMore = true;
    /**
     * Id of the page request whose response is still wanted. The value -1 means none, so any
     * response that arrives after a reset is dropped.
     */
    private int mBackCallLogReqID = -1;
    /**
     * Set once the user has asked for history under the current filter. It lets an empty list or
     * reaching the end of the list start a load without another tap.
     */
    private boolean mLoadMoreAlreadyClicked = false;
    private BackupCallLogRequestManager mBackupCallLogRequestManager;
    /**
     * Cleared when a page comes back short or empty, which stops scroll loading until the flags
     * are reset.
     */
    private boolean mHasMoreCallLogsToLoad = true;
    /**
     * Lets the "no more records" toast triggered by scrolling appear only once per flag reset.
     */
    private boolean mNoMoreHistoryToast = true;
    /**
     * Cached backup setting, compared in onResume to detect that the setting was changed
     * elsewhere.
     */
    private boolean mBackupCallLogSetting;

    private RelativeLayout mCallFilterView;
    private RelativeLayout mCallDeleteActionView;
    /**
     * True while rows are being selected for deletion; both the back key and the count label leave
     * this mode.
     */
    private boolean mIsCallLogDeleteMode = false;
    private TextView mDeletCountTV;
    private ImageView mDeleteBtn;
    private ImageView mDeleteAllCallLogs;
    /**
     * Rows for the pending deletion, captured by showDeleteCallLogs and consumed by
     * onPositiveButtonPressed; null when deleting by call type.
     */
    private ArrayList<ClearCallLogModel> mCallLogListToDelete;
    private CallLogDeleteActionListener mDeleteActionListner;
    /**
     * Call type of the pending deletion, which picks both the dialog title and how the delete
     * request is built.
     */
    private int mDeleteCallType;
    /**
     * Shown while a delete runs; dismissed and nulled by whichever of success, error or onDestroy
     * comes first.
     */
    private ProgressDialog mDeleteCallLogProgressBar = null;
    /**
     * Single-flight guard: loadMoreCallLogs sends a new page request only while this is false.
     */
    private boolean isCallLogLoadRequestRunning;
    private PublisherAdView mPublisherAdView;
    /**
     * Source of request ids. incrementAndGet makes the first id 1, so a fresh id does not equal
     * the -1 reset value.
     */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();

    public CallLogFragment() {

    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment; REQUEST_VISIBLE_CALLS_DATA runs the visible-row detail requests.
     */
    private Handler dataRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_VISIBLE_CALLS_DATA) {
                requestCallLogData();
            }
        }
    };

    /**
     * Hook the adapter uses to re-run the full local query and to ask whether more backup pages
     * remain.
     */
    private CallLogAdapter.CallFetcher callFetcher = new CallLogAdapter.CallFetcher() {
        @Override
        public void fetchCalls() {
            updateCallLogs();
        }

        @Override
        public boolean hasMoreCallsToLoad() {
            return mHasMoreCallLogsToLoad;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().setApplicationMode(App.AppMode.MODE_FULL);
        mBackupCallLogSetting = Utilities.isBackupCallLogEnabled();
        // With backup on, new calls go to the backup table and from there to the server.
        if (mBackupCallLogSetting) {
            BackupCallLogIntentService.startActionBackupDB(getActivity());
            BackupCallLogIntentService.startActionBackupServer(getActivity());
        }
        DataChangeObserver.getInstance().addContactListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_fragment, container, false);
        mCallFilterTv = (TextView) view.findViewById(R.id.call_filter_type);
        setCallFilterTitle();

        mCallFilterButton = (ImageView) view.findViewById(R.id.select_call_filter);
        mCallFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallLogFilterPopup(view);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.call_logs_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, getResources().getDimensionPixelOffset(R.dimen.calllog_recyclerview_padding_left), getResources().getDimensionPixelOffset(R.dimen.calllog_recyclerview_padding_right)));

        mRecyclerView.addOnScrollListener(mScrollListener);
        mEmptyView = view.findViewById(R.id.emptyView);
        if (mAdapter == null) {
            mAdapter = new CallLogAdapter(getActivity(), callFetcher, mAdapterEventListener);
        }
        mRecyclerView.setAdapter(mAdapter);
        // The query result arrives asynchronously through updateCallLogsFromCursor, after the rest
        // of this method has run.
        updateCallLogs();

        mEmptyViewLoadMoreButton = (TextView) view.findViewById(R.id.loadMoreButtonEmptyView);
        mEmptyViewLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyViewLoadMoreButton.setText(R.string.loading_history_call_log);
                // Records that history was requested for this filter, so
                // initializeCallLogLoadFlags later restores the already-clicked state for it.
                DetailController.getInstance().addLoadMoreClickedId(mCallTypeFilter);
                onLoadMoreClicked(false);
            }
        });
        mCallFilterView = (RelativeLayout) view.findViewById(R.id.call_log_filter_view);
        mCallDeleteActionView = (RelativeLayout) view.findViewById(R.id.call_log_delete_header_view);
        mDeletCountTV = (TextView) view.findViewById(R.id.delete_count);
        mDeletCountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               handleBackInDeletMode();
            }
        });
        mDeleteBtn = (ImageView) view.findViewById(R.id.delete_call_logs);
        mDeleteBtn.setOnClickListener(mViewClickListener);
        mDeleteAllCallLogs = (ImageView) view.findViewById(R.id.delete_all_call_logs);
        mDeleteAllCallLogs.setOnClickListener(mViewClickListener);
        // Opening the list under the all or missed filter marks new missed calls as old.
        updateOnTransition();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mIsCallLogDeleteMode) {
                        handleBackInDeletMode();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mDeleteActionListner = (CallLogDeleteActionListener) activity;
        } catch (ClassCastException e) {
            Logger.error("unable to cast class:" + e.getMessage());
        }
    }

    /**
     * Acts only under the all and missed filters, and only when the keyguard is not in restricted
     * input mode, so calls are not marked as old while the device is locked.
     */
    private void updateOnTransition(){
        if(mCallTypeFilter == CallLogQuery.CALL_TYPE_ALL || mCallTypeFilter == CallLogQuery.CALL_TYPE_MISSED){
            KeyguardManager myKM = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM != null && !myKM.inKeyguardRestrictedInputMode()) {
                CallLogQueryHandler.newInstanceAsync(null).markAllNewMissedCallsAsOld();
            }
        }
    }

    @Override
    public void onStart() {
        getLoaderManager().initLoader(EMPTY_LOADER_ID, null, new EmptyLoader.Callback(getActivity()));
        mEmptyLoaderRunning = true;
        DetailController.getInstance().addListener(nameLoadedListener);
        IntentFilter filter = new IntentFilter("com.norlenia.action.refreshblocklist");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(blockedListChangeListener, filter);
        IntentFilter filter1 = new IntentFilter("com.norlenia.action.refreshcallloglist");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callLogListChangeListener, filter1);
        super.onStart();
    }



    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        getContactDetailsHandler(false);
        if (!DetailController.getInstance().isDirtyPhoneNumbersEmpty()) {
            requestNewThumbnails();
            DetailController.getInstance().clearDirtyPhoneNumbers();
        }
        updateLoadMoreCallLogView();
    }

    /**
     * Acts only when the backup setting flipped since it was last checked. If backup was turned
     * on, the flags are reset and the footer or empty-view prompt appears. If it was turned off,
     * the footer or empty button is hidden and the local list is re-queried.
     */
    private void updateLoadMoreCallLogView(){
        if (isBackupCallLogSettingChanged()) {
            if (Utilities.isBackupCallLogEnabled()) {
                mAdapter.notifyDataSetChanged();
                initializeCallLogLoadFlags();
                updateLoadMoreOrEmptyView();
            } else {
                if (mAdapter.getItemCount() > 0) {
                    mAdapter.hideFooterView();
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                }
                updateCallLogs();
            }
        }
    }

    /**
     * Starts a fresh local query for the current filter. Pending visible-row requests are
     * cancelled and avatar requests are cleared so nothing is resolved against the old rows, and
     * the adapter shows its loading state until the result is bound.
     */
    private void updateCallLogs() {
        mTimeStamp = System.currentTimeMillis();
        stopContactDetailsHandler();
        mAdapter.setLoading(true);
        CallLogQueryHandler callLogQueryHandler = CallLogQueryHandler.newInstanceAsync(new QueryHandler.QueryListener() {

            @Override
            public void onDataFetched(Cursor result) {

                updateCallLogsFromCursor(result);
            }

        });

        DetailController.getInstance().clearAvatarRequestList();
        callLogQueryHandler.fetchCalls(mCallTypeFilter);
    }

    /**
     * Binds a local query result only if the activity is still alive. Example: for rows dated 900,
     * 850 and 700, mTimeStamp becomes 700 (the last row); an empty cursor sets it to the current
     * time instead.
     */
    private void updateCallLogsFromCursor(Cursor cursor) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (cursor.moveToLast()) {
                mTimeStamp = cursor.getLong(cursor.getColumnIndex("date"));
            } else {
                mTimeStamp = System.currentTimeMillis();
            }
            cursor.moveToFirst();
            if(mCallTypeFilter == CallLogQuery.CALL_TYPE_ALL){
                updateBlockCallIds(cursor);
            }
            mAdapter.setLoading(false);
            mAdapter.setCallFilterType(mCallTypeFilter);
            mAdapter.changeCursor(cursor, mIsCallLogDeleteMode);
            mCallLogFetched = true;
            destroyEmptyLoaderIfAllDataFetched();
            getContactDetailsHandler(false);
            updateLoadMoreOrEmptyView();
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Uses the _id values of the first and last rows as a range. Example: first row _id 120 and
     * last row _id 95 give syncBlockedCallIds(120, 95), and the controller then reloads its
     * blocked ids. An empty cursor skips both steps.
     */
    private void updateBlockCallIds(Cursor cursor){
         if(cursor.moveToLast()){
             long endIndex = cursor.getLong(cursor.getColumnIndex("_id"));
             cursor.moveToFirst();
             long startIndex = cursor.getLong(cursor.getColumnIndex("_id"));
             new BlockCallIdsDaoImpl().syncBlockedCallIds(startIndex, endIndex);
             DetailController.getInstance().refreshBlockCallIds();
         }
    }

    /**
     * Both popups send their clicks to onMenuItemClick on this fragment.
     */
    public void showCallLogFilterPopup(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        popupMenu.setOnMenuItemClickListener(this);
        menuInflater.inflate(R.menu.call_log_filter_sub_menu, popupMenu.getMenu());
        popupMenu.show();
    }

    public void showDeleteAllPopup(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        popupMenu.setOnMenuItemClickListener(this);
        menuInflater.inflate(R.menu.delete_all_menu, popupMenu.getMenu());
        popupMenu.show();
    }

    public int getCallLogFilter() {
        return mCallTypeFilter;
    }

    /**
     * Does nothing when the filter is unchanged. Otherwise it retitles the header, restores the
     * load flags remembered for the new filter and re-queries.
     */
    public void setCallLogFilter(int filterType) {
        if (mCallTypeFilter != filterType) {
            mCallTypeFilter = filterType;
            setCallFilterTitle();
            initializeCallLogLoadFlags();
            updateCallLogs();
        }
    }

    /**
     * Under the blocked filter, deletion uses the explicit rows the adapter lists, and an empty
     * list only shows a toast. Any other filter deletes by call type with no list.
     */
    private void onDeleteAllClicked() {
        if (getCallLogFilter() == CallLogQuery.CALL_TYPE_BLOCKED) {
            ArrayList<ClearCallLogModel> blockCalllogsToBeDeletedList = getBlockCallLogsToDelete();
            if (blockCalllogsToBeDeletedList != null && blockCalllogsToBeDeletedList.size() > 0) {
                showDeleteCallLogs(CallLogQuery.CALL_TYPE_BLOCKED, blockCalllogsToBeDeletedList);
            } else {
                App.getInstance().showToast(getResources().getString(R.string.alert_delete_call_log_no_item), Toast.LENGTH_SHORT);
            }
        } else {
            showDeleteCallLogs(getCallLogFilter(), null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false for every item, including the ones it handled.
        switch (item.getItemId()) {
            case R.id.delete_all:
                onDeleteAllClicked();
                break;
            case R.id.call_type_incoming:
                setCallLogFilter(CallLogQuery.CALL_TYPE_INCOMING);
                break;
            case R.id.call_type_outgoing:
                setCallLogFilter(CallLogQuery.CALL_TYPE_OUTGOING);
                break;
            case R.id.call_type_missed:
                setCallLogFilter(CallLogQuery.CALL_TYPE_MISSED);
                break;
            case R.id.call_type_unknown:
                setCallLogFilter(CallLogQuery.CALL_TYPE_UNKNOWN);
                break;
            case R.id.call_type_blocked:
                setCallLogFilter(CallLogQuery.CALL_TYPE_BLOCKED);
                break;
            case R.id.call_type_all:
                setCallLogFilter(CallLogQuery.CALL_TYPE_ALL);
                break;
        }

        return false;
    }

    private void setCallFilterTitle() {
        mCallFilterTv.setText(getCallFilterLabel());
    }

    /**
     * A filter value that matches no case yields an empty label.
     */
    private String getCallFilterLabel() {
        switch (mCallTypeFilter) {
            case CallLogQuery.CALL_TYPE_ALL:
                return getResources().getString(R.string.call_type_all);
            case CallLogQuery.CALL_TYPE_MISSED:
                return getResources().getString(R.string.call_type_missed);
            case CallLogQuery.CALL_TYPE_INCOMING:
                return getResources().getString(R.string.call_type_incoming);
            case CallLogQuery.CALL_TYPE_OUTGOING:
                return getResources().getString(R.string.call_type_outgoing);
            case CallLogQuery.CALL_TYPE_BLOCKED:
                return getResources().getString(R.string.call_type_blocked);
            case CallLogQuery.CALL_TYPE_UNKNOWN:
                return getResources().getString(R.string.call_type_unknown);
        }
        return "";
    }

    /**
     * Handles the block-list refresh broadcast on the UI thread. When the filter equals the
     * literal 8 the list is re-queried; otherwise the existing rows are only rebound.
     */
    private BroadcastReceiver blockedListChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.norlenia.action.refreshblocklist")) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if(mCallTypeFilter == 8) {
                                updateCallLogs();
                            }else{
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Delete completion can also arrive as this local broadcast, which runs the same refresh as
     * the delete listener.
     */
    private BroadcastReceiver callLogListChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.norlenia.action.refreshcallloglist")) {
                refreshCallLogsAfterCallLogDelete();
            }
        }
    };

    /**
     * Rebinds the rows whenever the controller reports a loaded contact name, on the UI thread and
     * only while the activity is alive.
     */
    private DetailController.ContactNameListener nameLoadedListener = new DetailController.ContactNameListener() {
        @Override
        public void onNameLoaded() {
            Activity activity = getActivity();
            if (mAdapter != null && activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Returns 0 before the adapter exists; otherwise returns the adapter's item count.
     */
    public int getTotalCallLogCount() {
        if (mAdapter != null) {
            return mAdapter.getItemCount();
        }
        return 0;
    }

    public ArrayList<ClearCallLogModel> getSelectedCallLogsToDelete() {
        return mAdapter.getSelectedCallLogsToDelete();
    }

    public ArrayList<ClearCallLogModel> getBlockCallLogsToDelete(){
        return mAdapter.getBlockCallLogListTODelete();
    }

    /**
     * Posted to the UI thread because it is also reached from request and broadcast callbacks. It
     * dismisses the delete progress dialog, resets the paging flags, re-queries the list and
     * leaves delete mode.
     */
    public void refreshCallLogsAfterCallLogDelete() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.error("CallLogListChangeListener called");
                    if (mDeleteCallLogProgressBar != null && mDeleteCallLogProgressBar.isShowing()) {
                        mDeleteCallLogProgressBar.dismiss();
                        mDeleteCallLogProgressBar = null;
                    }
                    initializeCallLogLoadFlags();
                    updateCallLogs();
                    handleCallLogDeleteActionRemoved(0);
                }
            });
        }
    }

    @Override
    public void onContactDataChanged() {
        startCallLogSync();
    }

    /**
     * Walks the visible positions from last to first and asks for details for each
     * CallLogAdapterViewHolder; positions holding any other holder type are skipped.
     */
    private void requestCallLogData() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        for (; lastVisible >= firstVisible; --lastVisible) {
            if (mRecyclerView.findViewHolderForLayoutPosition(lastVisible) instanceof CallLogAdapterViewHolder) {
                CallLogAdapterViewHolder holder = (CallLogAdapterViewHolder) mRecyclerView.findViewHolderForLayoutPosition(lastVisible);
                if (holder != null) {
                    requestCallLogData(holder);
                }
            }
        }
    }

    /**
     * A name is requested only when the row has none, and a thumbnail only when no avatar is set,
     * so repeated scrolls do not re-request rows that are already resolved.
     */
    private void requestCallLogData(CallLogAdapterViewHolder holder) {
        ViewData viewData = holder.mViewData;
        if (viewData != null) {
            if (Utilities.isEmpty(viewData.mContactName))
                DetailController.getInstance().requestContactName(viewData.getPhoneNumber());
            if (!viewData.mIsAvatarSet) {
                DetailController.getInstance().requestThumbnailNew(viewData.mAvatarHolder, viewData.getPhoneNumber(), viewData.mPhotoId);
            }
        }
    }

    /**
     * Like requestCallLogData, but only for TYPE_ITEM rows whose number the controller marks
     * dirty, and it refetches the thumbnail even when one is already set.
     */
    private void requestNewThumbnails() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        for (; lastVisible >= firstVisible; --lastVisible) {
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(lastVisible);
            if (holder != null) {
                if (holder instanceof CallLogAdapterViewHolder && holder.getItemViewType() == CallLogAdapter.TYPE_ITEM) {
                    requestNewThumbnail((CallLogAdapterViewHolder) holder);
                }
            }
        }
    }

    private void requestNewThumbnail(CallLogAdapterViewHolder holder) {
        ViewData viewData = holder.mViewData;
        if (viewData != null) {
            if (DetailController.getInstance().isDirtyPhoneNumber(viewData.getPhoneNumber()))
                DetailController.getInstance().requestThumbnailNew(viewData.mAvatarHolder, viewData.getPhoneNumber(), viewData.mPhotoId);
        }
    }

    private void stopContactDetailsHandler() {
        if (dataRequestHandler != null && dataRequestHandler.hasMessages(REQUEST_VISIBLE_CALLS_DATA)) {
            dataRequestHandler.removeMessages(REQUEST_VISIBLE_CALLS_DATA);
        }
    }

    /**
     * Debounces requests: any pending request is dropped, then a new one is posted 100 ms later
     * unless stopOnly is true. Two calls within 100 ms therefore yield a single request.
     */
    private void getContactDetailsHandler(boolean stopOnly) {
        if (dataRequestHandler != null) {
            stopContactDetailsHandler();
            if (!stopOnly) {
                dataRequestHandler.sendEmptyMessageDelayed(REQUEST_VISIBLE_CALLS_DATA, 100);
            }
        }
    }

    /**
     * Runs after each local query result but destroys the empty loader only once per onStart,
     * because it clears mEmptyLoaderRunning.
     */
    private void destroyEmptyLoaderIfAllDataFetched() {
        if (mCallLogFetched && mEmptyLoaderRunning) {
            mEmptyLoaderRunning = false;
            getLoaderManager().destroyLoader(EMPTY_LOADER_ID);
        }
    }

    /**
     * Triggered by contact data changes; starts CallLogSyncService with the sync extra set to 2.
     */
    private void startCallLogSync() {
        Intent intent = new Intent(getActivity(), CallLogSyncService.class);
        intent.putExtra("sync", 2);
        getActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDeleteCallLogProgressBar != null && mDeleteCallLogProgressBar.isShowing()) {
            mDeleteCallLogProgressBar.dismiss();
            mDeleteCallLogProgressBar = null;
        }

        DetailController.getInstance().removeListener(nameLoadedListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blockedListChangeListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callLogListChangeListener);
        stopContactDetailsHandler();
        App application = App.getInstance();
        if (application.getApplicationMode().getValue() <= App.AppMode.MODE_FULL.getValue()) {
            application.setApplicationMode(App.AppMode.MODE_NONE);
        }
        DetailController.getInstance().onDestroy();
        mAdapter.changeCursor(null, mIsCallLogDeleteMode);
        mAdapter.invalidateCache();
        DataChangeObserver.getInstance().removeContactListener(this);
        DataChangeObserver.getInstance().onDestroy();

    }

    /**
     * Adapter callbacks. updateEmptyView shows the "show past history" button along with the empty
     * view only when backup is enabled.
     */
    private CallLogAdapter.CallLogAdapterEventListener mAdapterEventListener = new CallLogAdapter.CallLogAdapterEventListener() {
        @Override
        public void updateEmptyView(boolean toShow) {
            if (toShow) {
                mEmptyView.setVisibility(View.VISIBLE);
                if (Utilities.isBackupCallLogEnabled()) {
                    mEmptyViewLoadMoreButton.setVisibility(View.VISIBLE);
                    mEmptyViewLoadMoreButton.setText(R.string.show_past_history);
                } else
                    mEmptyViewLoadMoreButton.setVisibility(View.GONE);
            } else
                mEmptyView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadMoreFooterViewClicked() {
            DetailController.getInstance().addLoadMoreClickedId(mCallTypeFilter);
            onLoadMoreClicked(true);
        }

        // Delete mode starts on the first non-zero selection; after that, each selection change
        // only updates the count.
        @Override
        public void onCallLogDeleteActionSelected(int selectedCount) {
            if (!mIsCallLogDeleteMode && selectedCount > 0) {
                mIsCallLogDeleteMode = true;
                updateFragmentActionViewOnDelete();
                if (mDeleteActionListner != null) {
                    mDeleteActionListner.onDeleteViewSelected();
                }
            }
            if (mIsCallLogDeleteMode && selectedCount > 0) {
                updateDeleteCount(selectedCount);
            }
        }

        @Override
        public void onCallLogDeleteActionRemoved(int deleteCount) {
            handleCallLogDeleteActionRemoved(deleteCount);
        }
    };

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When scrolling settles, any delayed request is dropped and details for the rows now
            // visible are requested at once.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                stopContactDetailsHandler();
                requestCallLogData();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            visibleItemCount = mLayoutManager.getChildCount();
            totalItemCount = mLayoutManager.getItemCount();
            pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
            // The end of the list is in view when the first visible position equals total minus
            // visible. Example: 50 items with 10 attached children and first visible 40 gives 50 -
            // 10 == 40, so a load may start.
            if ((totalItemCount - visibleItemCount) == pastVisiblesItems) {
                // Scroll loading needs backup on, the prompt already dismissed (mShowLoadMore
                // false) and more history left. The guard in loadMoreCallLogs keeps repeated
                // scroll events from sending a second request while one runs.
                if (Utilities.isBackupCallLogEnabled() && !mShowLoadMore && mHasMoreCallLogsToLoad) {
                    updateLoadMoreOrEmptyView();
                    if (mLoadMoreAlreadyClicked) {
                        loadMoreWhenAlreadyClicked(true);
                    } else {
                        Logger.info("Transport : OnScroll load more call logs");
                        loadMoreCallLogs();
                    }
                } else if (Utilities.isBackupCallLogEnabled() && !mShowLoadMore && !mHasMoreCallLogsToLoad && mNoMoreHistoryToast) {
                    mNoMoreHistoryToast = false;
                    Toast.makeText(App.getInstance().getApplicationContext(), R.string.no_more_call_records, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The user asked for history from the footer or the empty view. This suppresses the prompt,
     * remembers the click, shows loading text on whichever control was tapped and then requests a
     * page.
     */
    private void onLoadMoreClicked(boolean fromFooterView) {
        mShowLoadMore = false;
        mLoadMoreAlreadyClicked = true;

        if (fromFooterView) {
            mLoadMoreFromFooterFlag = true;
            mAdapter.updateFooterViewText(getActivity().getResources().getString(R.string.loading_history_call_log));
        } else {
            mLoadMoreFromFooterFlag = false;
            mEmptyViewLoadMoreButton.setText(R.string.loading_history_call_log);
        }
        loadMoreCallLogs();
    }

    /**
     * Restores the per-filter paging state. Both branches allow more history, re-arm the toast and
     * set the request id to -1 so a response still in flight is ignored. They differ only in
     * whether history was already requested for the filter, in which case the prompt is skipped.
     */
    private void initializeCallLogLoadFlags() {
        if (DetailController.getInstance().containsLoadMoreClickedId(mCallTypeFilter)) {
            mShowLoadMore = false;
            mLoadMoreAlreadyClicked = true;
            mHasMoreCallLogsToLoad = true;
            mNoMoreHistoryToast = true;
            mBackCallLogReqID = -1;
        } else {
            mShowLoadMore = true;
            mLoadMoreAlreadyClicked = false;
            mHasMoreCallLogsToLoad = true;
            mNoMoreHistoryToast = true;
            mBackCallLogReqID = -1;
        }
    }

    /**
     * Used when history was already requested for the filter. It records where the load comes from
     * and requests a page without touching mLoadMoreAlreadyClicked.
     */
    private void loadMoreWhenAlreadyClicked(boolean fromFooterView) {
        mShowLoadMore = false;
        if (fromFooterView) {
            mLoadMoreFromFooterFlag = true;
        } else {
            mLoadMoreFromFooterFlag = false;
        }
        loadMoreCallLogs();
    }

    /**
     * Sends at most one page request at a time. Each request gets a fresh id, stored both in
     * mBackCallLogReqID and on the shared listener, and the manager is created lazily and then
     * reused.
     */
    private void loadMoreCallLogs() {
        if (mBackupCallLogRequestManager == null) {
            mBackupCallLogRequestManager = new BackupCallLogRequestManager();
        }
        if(!isCallLogLoadRequestRunning) {
            isCallLogLoadRequestRunning = true;
            Logger.error("CallLogFragment loadMoreCallLogs:" + mTimeStamp);
            mBackCallLogReqID = getSequenceNumber();
            listener.setReqID(mBackCallLogReqID);
            mBackupCallLogRequestManager.loadCallLogs(mCallTypeFilter, mTimeStamp, null, listener);
        }
    }

    /**
     * Shared response listener for page requests. A response whose id differs from
     * mBackCallLogReqID is stale, because a filter change or a delete reset came in between, so it
     * only releases the in-flight guard.
     */
    private BackupCallLogRequestListener<Cursor> listener = new BackupCallLogRequestListener<Cursor>() {
        @Override
        public void onRequestComplete(Object response) {
            Logger.debug(TAG, "onRequestComplete   mBackCallLogReqID:" + mBackCallLogReqID + ":getReqID:" + getReqID());
            if (mBackCallLogReqID != getReqID()) {
                isCallLogLoadRequestRunning = false;
                return;
            }
            if (response != null) {
                final Cursor c = (Cursor) response;
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For a non-empty page, the new last row's date advances mTimeStamp, the
                    // cursor is rewound and merged into the adapter, and the control that started
                    // the load is hidden.
                    if (c != null && c.getCount() > 0) {
                        // a page shorter than the fetch size means the history is exhausted
                        if(c.getCount() < 20){
                            mHasMoreCallLogsToLoad = false;
                        }
                        if (c.moveToLast()) {
                            mTimeStamp = c.getLong(c.getColumnIndex("date"));
                        }
                        c.moveToFirst();
                        mAdapter.mergeCursorToExistingCursor(c);
                        if (mLoadMoreFromFooterFlag)
                            mAdapter.hideFooterView();
                        else {
                            mEmptyView.setVisibility(View.GONE);
                            mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                        }
                    } else {
                        c.close();
                        mHasMoreCallLogsToLoad = false;
                        if (mLoadMoreFromFooterFlag)
                            mAdapter.hideFooterView();
                        else {
                            mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                            Toast.makeText(App.getInstance().getApplicationContext(), R.string.no_more_call_records,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The guard is released here on the UI thread, after the UI has been updated.
                    isCallLogLoadRequestRunning = false;
                }
            });
            } else {
                c.close();
            }
        }
        }


        @Override
        public void onResponseError(Object errorObject) {
            Logger.debug(TAG, "onResponseError   mBackCallLogReqID:" + mBackCallLogReqID + ":getReqID:" + getReqID());
            if (mBackCallLogReqID != getReqID()) {
                isCallLogLoadRequestRunning = false;
                return;
            }
            isCallLogLoadRequestRunning = false;
            if (mLoadMoreFromFooterFlag)
                mAdapter.hideFooterView();
            else
                mEmptyViewLoadMoreButton.setVisibility(View.GONE);
        }
    };

    /**
     * Each call returns a new id, starting at 1.
     */
    public int getSequenceNumber(){
       return mSequenceGenerator.incrementAndGet();
    }

    /**
     * Picks the load-more UI. With backup on and rows present, the footer shows either the prompt
     * or loading text, or is hidden. With no rows, the empty-view button shows the prompt, or
     * shows loading text and starts a load at once if history was already requested. With backup
     * off, both controls are hidden.
     */
    private void updateLoadMoreOrEmptyView() {
        if (Utilities.isBackupCallLogEnabled()) {
            if (mAdapter.getItemCount() > 0) {
                if (mShowLoadMore) {
                    mAdapter.showFooterView();
                    mAdapter.updateFooterViewText(getActivity().getResources().getString(R.string.show_past_history));
                } else if (mLoadMoreAlreadyClicked) {
                    mAdapter.showFooterView();
                    mAdapter.updateFooterViewText(getActivity().getResources().getString(R.string.loading_history_call_log));
                } else {
                    mAdapter.hideFooterView();
                }
            } else {
                mAdapter.hideFooterView();
                mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                if (mShowLoadMore) {
                    mEmptyViewLoadMoreButton.setVisibility(View.VISIBLE);
                    mEmptyViewLoadMoreButton.setText(R.string.show_past_history);
                } else if (mLoadMoreAlreadyClicked) {
                    mEmptyViewLoadMoreButton.setVisibility(View.VISIBLE);
                    mEmptyViewLoadMoreButton.setText(R.string.loading_history_call_log);
                    loadMoreWhenAlreadyClicked(false);
                }
            }
        } else {
            if (mAdapter.getItemCount() > 0)
                mAdapter.hideFooterView();
            else
                mEmptyViewLoadMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true once per change: the cached value is updated as a side effect, so the next call
     * returns false.
     */
    private boolean isBackupCallLogSettingChanged() {
        if (mBackupCallLogSetting != Utilities.isBackupCallLogEnabled()) {
            mBackupCallLogSetting = Utilities.isBackupCallLogEnabled();
            return true;
        }
        return false;
    }

    /**
     * Public entry for the host to leave delete mode; passing 0 forces the exit path.
     */
    public void removeDeleteView() {
        handleCallLogDeleteActionRemoved(0);
    }

    private void handleCallLogDeleteActionRemoved(int deleteCount) {
        if (mIsCallLogDeleteMode && deleteCount <= 0) {
            mIsCallLogDeleteMode = false;
            updateFragmentActionViewOnDelete();
            if (mDeleteActionListner != null) {
                mDeleteActionListner.OnDeleteViewRemoved();
            }
        } else if (mIsCallLogDeleteMode && deleteCount > 0) {
            updateDeleteCount(deleteCount);
        }
    }

    /**
     * On back in delete mode, the adapter's selection is cleared first and then the mode is left.
     */
    private void handleBackInDeletMode() {
        mAdapter.clearCallsToDelete();
        handleCallLogDeleteActionRemoved(0);
    }

    /**
     * Swaps the headers. The adapter's call data observer is unregistered during delete mode and
     * registered again on exit.
     */
    private void updateFragmentActionViewOnDelete() {
        if (mIsCallLogDeleteMode) {
            mCallFilterView.setVisibility(View.GONE);
            mCallDeleteActionView.setVisibility(View.VISIBLE);
            mAdapter.unregisterCallDataObserver();
        } else {
            mAdapter.registerCallDataObserver();
            mCallFilterView.setVisibility(View.VISIBLE);
            mCallDeleteActionView.setVisibility(View.GONE);
        }
    }

    private void updateDeleteCount(int deleteCount) {
        mDeletCountTV.setText(deleteCount + "");
    }

    /**
     * Stores the pending deletion for onPositiveButtonPressed, then shows the confirmation dialog
     * titled from it.
     */
    private void showDeleteCallLogs(int calltype, ArrayList<ClearCallLogModel> callLogList) {
        mDeleteCallType = calltype;
        mCallLogListToDelete = callLogList;
        DeleteCallLogDialogFragment.newInstance(getDeleteDialogTitle()).show(getFragmentManager(), "deleteCallLogDialog");
    }

    /**
     * The selected-rows case reads mCallLogListToDelete, which its caller only passes when
     * non-empty. Example: two selected rows use the plural message and a single row uses the
     * single message.
     */
    private String getDeleteDialogTitle() {
        String message = "";
        switch (mDeleteCallType) {
            case CallLogQuery.CALL_TYPE_ALL:
                message = getString(R.string.delete_calllog_all_call_confirm_message, getCallFilterLabel());
                break;
            case CallLogQuery.CALL_TYPE_NONE:
                if (mCallLogListToDelete.size() > 1) {
                    message = getString(R.string.delete_calllog_selected_confirm_message);
                } else {
                    message = getString(R.string.delete_calllog_selected_single_confirm_message);
                }
                break;
            default:
                message = getString(R.string.delete_calllog_call_type_confirm_message, getCallFilterLabel());
        }
        return message;
    }

    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mDeleteBtn) {
                ArrayList<ClearCallLogModel> callLogListTODelete = getSelectedCallLogsToDelete();
                if (callLogListTODelete != null && callLogListTODelete.size() > 0) {
                    showDeleteCallLogs(CallLogQuery.CALL_TYPE_NONE, callLogListTODelete);
                } else {
                    App.getInstance().showToast(getString(R.string.alert_delete_call_log_no_item), Toast.LENGTH_SHORT);
                }
            } else if (view == mDeleteAllCallLogs) {
                showDeleteAllPopup(view);
            }
        }
    };

    /**
     * Called from the confirmation dialog. The progress dialog appears only while the activity is
     * alive, but the delete request is sent either way.
     */
    public void onPositiveButtonPressed() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            mDeleteCallLogProgressBar = new ProgressDialog(activity);
            mDeleteCallLogProgressBar.setIndeterminate(true);
            mDeleteCallLogProgressBar.setCancelable(false);
            mDeleteCallLogProgressBar.setMessage(getString(R.string.progress_bar_deleting));
            mDeleteCallLogProgressBar.show();
        }

        // selected (0) and blocked (8) deletions pass an explicit list of call logs
        if(mDeleteCallType == CallLogQuery.CALL_TYPE_NONE  || mDeleteCallType == CallLogQuery.CALL_TYPE_BLOCKED) {
            Logger.debug(this.getClass().getSimpleName(), "Call_Log_delete::callType:" + mDeleteCallType + ":call log size:" + mCallLogListToDelete.size());
            new ClearCallLogRequestManager().clearCallLogs(mDeleteCallType, null, mCallLogListToDelete,
                    mDeleteRequestListener);
        }
        else{
            Logger.debug(this.getClass().getSimpleName(), "Call_Log_delete::callType:" + mDeleteCallType);
            new ClearCallLogRequestManager().clearCallLogs(mDeleteCallType, null, null,
                    mDeleteRequestListener);
        }
    }

    public void onNegativeButtonPressed() {
    }

    /**
     * On success, the list is refreshed through refreshCallLogsAfterCallLogDelete. On failure, the
     * progress dialog is dismissed and delete mode is left without re-querying the list.
     */
    private RequestListener<Integer> mDeleteRequestListener = new RequestListener<Integer>() {
        @Override
        public void onRequestComplete(Object response) {
          refreshCallLogsAfterCallLogDelete();
        }

        @Override
        public void onResponseError(Object errorObject) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mDeleteCallLogProgressBar != null && mDeleteCallLogProgressBar.isShowing()) {
                        mDeleteCallLogProgressBar.dismiss();
                        mDeleteCallLogProgressBar = null;
                    }
                    handleCallLogDeleteActionRemoved(0);
                }
                });
            }
        }
    };
}
