/*
 * Shows a contact card for one phone number: a header with name, email, provider info and avatar,
 * a collapsing app bar that fades the details out and the toolbar title in, a paged call-history
 * list, and optional shared-connection paths. onCreate reads the intent extras and builds the
 * views. It then starts a detail request and an avatar request through RequestController, plus an
 * asynchronous call-log query; their results come back through listener fields and are posted to
 * the UI thread before any view is touched. Several callbacks rewrite the shared state
 * (mContactModel, isPhoneBookContact and the action view's public flags), so updateContactDetails
 * and updateActionView are rerun after each change. A set of load-more flags coordinates the list
 * footer, the empty-view button and scroll-triggered paging, and mTimeStamp carries the paging
 * position.
 */
package com.norlenia.ui.contactcard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.backup.calllog.BackupCallLogRequestManager;
import com.norlenia.backup.calllog.ClearCallLogRequestManager;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.PathSearchResponseList;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.storage.queryhandler.QueryHandler;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.common.DividerItemDecoration;
import com.norlenia.ui.common.PopupActionListener;
import com.norlenia.ui.common.RoundedDrawable;
import com.norlenia.ui.common.RoundedImageView;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.settings.DeleteCallLogDialogFragment;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Acts as the app bar offset listener for the collapsing effect. Acts as the contact and call-log
 * change listener, registered in onCreate and removed in onDestroy. Acts as the confirmation
 * listener for the delete-history dialog, whose positive answer starts the clear request.
 */
public class ContactCardScreen extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        DataChangeObserver.ContactChangedListener, DataChangeObserver.CallsChangedListener,
        DeleteCallLogDialogFragment.DialogActionListener {
    /**
     * Fully qualified class name from the "caller" extra. getParentActivityIntent turns it into
     * the Up target by reflection; when it is null, Up goes to the app's main screen instead.
     */
    private String mCallerActivity;
    private ContactCardActionView mActionView;


    /**
     * Overwritten by the "name" extra whenever a bundle is present, so it can become null; the
     * later checks go through Utilities.isEmpty. updateContactDetails fills it from the model's
     * display name only while it is empty.
     */
    private String mContactName = "";
    private String mPhoneNumber;
    private TextView mEmailCountTextView;
    private ImageView mEmailCountBg;
    private ImageView mBackgroundImageView;
    /**
     * Starts from the extra, then is replaced by the result of a phonebook search in
     * loadContactData and onContactDataChanged. It controls the merge menu item, spam handling,
     * the delete dialog title and whether the toolbar title switches to the name.
     */
    private boolean isPhoneBookContact;
    private CallsHistoryAdapter mAdapter;
    private ContactModel mContactModel;
    /**
     * When true, loadContactData may request shared-connection paths. Cards opened from a path
     * node pass true again, so a user can walk from card to card along a path.
     */
    private boolean isShowSharedConnection;

    private RecyclerView mRecyclerView;

    private RoundedImageView mAvatarCircleImageView;

    /**
     * Both thresholds are fractions of the app bar's total scroll range. For example, with a 400
     * px range and an offset of -120, the fraction is 0.3: the detail block fades out, but the
     * toolbar title stays hidden until the offset reaches -380 (0.95).
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.95f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;

    /**
     * These hold the current faded state, so the animations start only on a transition and not on
     * every offset callback.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;

    private LinearLayout mDetailLayout;
    private TextView mNameTextView;
    private TextView mEmailTextView;
    private TextView mCircleTextView;
    private TextView mPhoneNumberTextView;
    private TextView mToolbarTitleTextView;
    private RelativeLayout mCommConnCardView;
    private LinearLayout mCommConnLinearLayout;
    private View mCommConnSeparator;

    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar mToolbar;

    private ProgressDialog mDeleteCallLogProgressBar;
    /**
     * The paging position for backup loads: the "date" of the last row in the most recent cursor.
     * The first local query and each loaded page overwrite it; until then it holds the creation
     * time.
     */
    private long mTimeStamp = System.currentTimeMillis();
    private BackupCallLogRequestManager mBackupCallLogRequestManager;
    /**
     * Records which control started the current load: the list footer (true) or the centered
     * empty-view button (false). The response handlers hide that same control when paging stops or
     * fails.
     */
    private boolean mLoadMoreFromFooterFlag = true;
    /**
     * True while the footer offers a tappable load-more button. Scroll-triggered loading runs only
     * while this is false, meaning the user has already asked for history or loading is already
     * under way.
     */
    private boolean mShowLoadMore = true;
    /**
     * Mirrors DetailController's record of a load-more tap for the contact-card list type. Once it
     * is set, later loads continue automatically instead of showing a button.
     */
    private boolean mLoadMoreAlreadyClicked = false;
    private View mEmptyView;
    private TextView mEmptyViewLoadMoreButton;

    /**
     * These are written on every onScrolled call and are used only for the bottom-of-list test
     * there.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisiblesItems;

    /* these booleans control when to show manual and auto loadmore button*/
    private boolean mhasMoreCallLogsToLoad = true;
    /**
     * A one-shot guard so the "no more call records" toast appears once. reinitializeLoadMoreFlags
     * sets it back to true after each reload.
     */
    private boolean mNoMoreHistoryToast = true;
    /**
     * Set before a backup page request and cleared when the request completes or fails. Because
     * onScrolled fires many times at the bottom, this flag keeps repeated scrolling from issuing
     * duplicate requests.
     */
    private boolean isCallLogLoadRequestRunning;


    /**
     * alpha animation
     * to view
     *
     * @param view
     * @param duration
     * @param visibility
     */
    public static void startAlphaAnimation(View view, long duration, int visibility) {
        // VISIBLE fades from 0 to 1 and any other value fades from 1 to 0. Only the drawn alpha
        // changes: the view's visibility property stays as it was.
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        // Fill-after keeps the final alpha once the animation ends; without it, a faded-out view
        // would snap back to full opacity. onCreate uses duration 0 to hide the toolbar title
        // instantly.
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }


    /**
     * Tells the call history adapter whether more call logs can still be loaded.
     */
    private CallsHistoryAdapter.CallFetcher mCallFetcher = new CallsHistoryAdapter.CallFetcher() {
        /**
         * Returns whether ContactCardScreen can still load more call logs
         */
        @Override
        public boolean hasMoreCallsToLoad() {
            // The flag is read live each time the adapter asks, so the answer follows the latest
            // page result.
            return mhasMoreCallLogsToLoad;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_card_screen_new);

        Intent intent = getIntent();
        // Both the intent and its extras are optional. With no bundle the number stays null and
        // the name keeps its "" default, and those values flow into every request and view below.
        if (intent != null) {
            mCallerActivity = intent.getStringExtra("caller");
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                mContactName = bundle.getString("name");
                mPhoneNumber = bundle.getString("number");
                isPhoneBookContact = bundle.getBoolean("isPhoneBookContact");
                isShowSharedConnection = bundle.getBoolean("extra_show_shared_connection");
            }
        }

        setToolbar();

        mDetailLayout = (LinearLayout) findViewById(R.id.contact_detail_linear_layout);
        mNameTextView = (TextView) findViewById(R.id.contact_name);
        mEmailTextView = (TextView) findViewById(R.id.contact_email);
        mCircleTextView = (TextView) findViewById(R.id.contact_circle);
        mToolbarTitleTextView = (TextView) findViewById(R.id.toolbar_title);
        // The toolbar title starts out as the number. handleToolbarTitleVisibility swaps in the
        // name for phonebook contacts when the title fades in.
        mToolbarTitleTextView.setText(mPhoneNumber);

        mPhoneNumberTextView = (TextView) findViewById(R.id.contact_number);
        mPhoneNumberTextView.setText(mPhoneNumber);
        mEmailCountTextView = (TextView) findViewById(R.id.email_count);
        mEmailCountBg = (ImageView) findViewById(R.id.email_count_bg);
        mBackgroundImageView = (ImageView) findViewById(R.id.contact_card_background);
        mAvatarCircleImageView = (RoundedImageView) findViewById(R.id.call_contact_image);
        // Set up appbar for collapsing effects
        mAppBarLayout = (AppBarLayout) findViewById(R.id.main_appbar_layout);
        mAppBarLayout.addOnOffsetChangedListener(this);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        collapsingToolbarLayout.setTitle("");

        // Set up the ActionView
        View actionView = findViewById(R.id.contact_card_actionview);
        // The action view is given the avatar view. This screen then writes its public fields
        // directly (mIsPhoneContact, mIsBlocked, mIsSpam, mIsAvatarSet, mContactName, mEmailIds),
        // so updateActionView has to be called after such changes for them to take effect.
        mActionView = new ContactCardActionView(this, actionView, mAvatarCircleImageView);
        mActionView.setPhoneNumber(mPhoneNumber);
        mActionView.mIsPhoneContact = isPhoneBookContact;
        mActionView.mIsBlocked = isContactBlocked(mPhoneNumber);
        // This returns a cached model, which may be null. The block below then builds a minimal
        // model from the extras, so the code that follows can assume mContactModel is set.
        mContactModel = DetailController.getInstance().getContact(mPhoneNumber);

        mCommConnLinearLayout = (LinearLayout) findViewById(R.id.comm_conn_linear_layout);
        mCommConnCardView = (RelativeLayout) findViewById(R.id.comm_conn_card_view_layout);
        mCommConnSeparator = findViewById(R.id.comm_conn_separator);
        // The common-connections card stays hidden until showCommonConnections adds its first
        // node.
        mCommConnCardView.setVisibility(View.GONE);

        if (!Utilities.isEmpty(mContactName)) {
            mActionView.mContactName = mContactName;
            mNameTextView.setText(mContactName);
            mNameTextView.setVisibility(View.VISIBLE);
        } else {
            mNameTextView.setVisibility(View.GONE);
        }

        if (mContactModel == null) {
            mContactModel = new ContactModel();
            mContactModel.setPhoneNumber(mPhoneNumber);
            mContactModel.setPhoneBookContact(isPhoneBookContact);
            if (!Utilities.isEmpty(mContactName)) {
                mContactModel.setContactDisplayName(mContactName);
            }
        }

        // Update the data displayed in the contact card
        updateContactDetails(false, true);

        // Request details for the contact
        String normalizedPhoneNumber = DetailController.getInstance().getNormalizedNumber(mPhoneNumber);
        // The detail request can be served from the database or the network. Its result reaches
        // mDetailListener, which replaces mContactModel and refreshes the header with emails.
        RequestParam requestParam = new RequestParam(new RequestParam.Builder(normalizedPhoneNumber, RequestParam.REQUEST_DETAIL_DB_NWK,
                mDetailListener));
        RequestController.getInstance().request(requestParam);

        /*
         * Since content of the spam.jpeg is considered the avatar for this
		 * contact, do not query Transport svc for getting an avatar
		 */
        if (mContactModel == null || mContactModel.isSpammer() == false) {

            // The avatar request is skipped for spammers because the spam drawable is used as
            // their avatar. mContactModel cannot be null here because of the fallback built above.
            RequestParam avatarRequestParam = new RequestParam(new RequestParam.Builder(normalizedPhoneNumber, RequestParam.REQUEST_AVATAR,
                    mAvatarListener));
            RequestController.getInstance().request(avatarRequestParam);
        }

        // Call log related
        mAdapter = new CallsHistoryAdapter(this, mCallFetcher, mPhoneNumber);
        // The list shows the cursor from the local call-log query. The adapter then appends backup
        // pages to it through mergeCursorToExistingCursor.
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_calls_history);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.contactcard_recyclerview_padding_left),
                getResources().getDimensionPixelOffset(R.dimen.contactcard_recyclerview_padding_right)));
        // The list size changes as pages are merged and the footer is shown or hidden, so the size
        // is not declared fixed.
        mRecyclerView.setHasFixedSize(false);
        // The scroll listener drives automatic paging when the last item comes into view.
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.setAdapter(mAdapter);

        mAvatarCircleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the full-screen view only after a real avatar was set.
                // Spam images and missing avatars leave mIsAvatarSet false, so those taps do
                // nothing.
                if (mActionView.mIsAvatarSet) {
                    showFullAvatarScreen();
                }
            }
        });
        // These registrations are undone in onDestroy. Between the two, changes to calls or
        // contacts rerun the call-log query and the phonebook lookup.
        DataChangeObserver.getInstance().addCallsListener(this);
        DataChangeObserver.getInstance().addContactListener(this);

        // Starts the asynchronous call-log fetch. Its callback installs the cursor, sets
        // mTimeStamp and resets the load-more flags.
        updateCallLogDataForContactCard();
        // Update the action view
        mActionView.updateActionView();

        mEmptyView = findViewById(R.id.emptyView);
        mEmptyViewLoadMoreButton = (TextView) findViewById(R.id.loadMoreButtonEmptyView);
        mEmptyViewLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a load from the empty view and records the tap in DetailController. That
                // way later reloads of this list type continue loading automatically rather than
                // showing the button again.
                onLoadMoreClicked(false);
                DetailController.getInstance().addLoadMoreClickedId(CallLogQuery.CALL_TYPE_CONTACT_CARD);
            }
        });
        //To hide the Title on top till user swipes up
        startAlphaAnimation(mToolbarTitleTextView, 0, View.INVISIBLE);

        // Runs a synchronous phonebook lookup to correct isPhoneBookContact, then may ask the
        // server for shared-connection paths.
        loadContactData();
    }

    /**
     * Uses the layout's toolbar as the action bar with an Up arrow and no built-in title; the
     * custom toolbar_title view is used instead. Nothing is set up when the toolbar is absent.
     */
    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.contact_card_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set blocking event listener
        IntentFilter iff = new IntentFilter("com.norlenia.action.refreshblocklist");
        // Listens for block-list refresh broadcasts, so the card can re-tint itself and update the
        // action view when this number is blocked or unblocked.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(blockEventListener, iff);
    }

    /**
     * Looks up the block status of the screen's own number in DetailController.
     */
    private boolean isContactBlocked(String contact) {
        return DetailController.getInstance().isContactBlocked(mPhoneNumber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a still-showing delete progress dialog, because the window it is attached to
        // is going away.
        if (null != mDeleteCallLogProgressBar && mDeleteCallLogProgressBar.isShowing()) {
            mDeleteCallLogProgressBar.dismiss();
            mDeleteCallLogProgressBar = null;
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(blockEventListener);

        DataChangeObserver.getInstance().removeCallsListener(this);
        DataChangeObserver.getInstance().removeContactListener(this);
        // Detaches the call-log cursor from the adapter as the screen is torn down.
        mAdapter.setCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_card_merge_menu, menu);
        // Merging applies only to phonebook contacts. Both loadContactData and
        // onContactDataChanged call invalidateOptionsMenu, so this check reruns after the flag
        // changes.
        if (!isPhoneBookContact) {
            menu.findItem(R.id.action_merge_contact).setVisible(false);
        }
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            try {
                // If the parent intent belongs to another task, the back stack is rebuilt with the
                // parent on top. Otherwise the screen just finishes and returns to the previous
                // activity. A missing activity class is reported with a toast.
                Intent upIntent = getParentActivityIntent();
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    finish();
                }
            } catch (ActivityNotFoundException je) {
                Logger.error(je.getMessage(), je);
                Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        if (id == R.id.action_merge_contact) {
            // Merging writes to the phonebook, so it runs on a new thread and reports back with a
            // toast.
            mergeContact(mPhoneNumber);
            return true;
        }

        if (id == R.id.action_clear_history) {
            deleteCallLog();
            return true;
        }
        if (id == R.id.action_share_contact) {
            // Shares the contact as a vCard using the data already held by the action view.
            new PopupActionListener(this).launchVcardShare(mActionView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @see Activity#getParentActivityIntent()
     */
    @Override
    public Intent getParentActivityIntent() {
        // Rebuilds the caller's activity by class name, with CLEAR_TOP so an existing instance in
        // the task is brought forward instead of stacked again. An unknown class falls back to the
        // manifest-declared parent.
        Intent retIntent = null;
        if (mCallerActivity != null) {
            try {
                Class<?> cls = Class.forName(mCallerActivity);
                retIntent = new Intent(this, cls);
                retIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                retIntent = super.getParentActivityIntent();
            }
        } else {
            retIntent = IntentFactory.getAppMainScreenIntent(this);
        }
        return retIntent;
    }

    @Override
    public void onCallsDataChanged() {
        // Any change to the call log reruns the whole local query, which also resets the load-more
        // flags.
        updateCallLogDataForContactCard();
    }

    @Override
    public void onContactDataChanged() {
        // the below lines need to be before we update UI, so that we have fresh info about contact
        ContactModel contact = PhonebookQueryHandler.newInstanceSync().searchContact(mPhoneNumber);
        if (contact != null) {
            isPhoneBookContact = true;
            mContactModel = contact;
        } else {
            isPhoneBookContact = false;
        }
        mActionView.mIsPhoneContact = isPhoneBookContact;

        //now that we have updated contact details, we can go ahead and refresh them on UI
        updateContactDetails(false, false);
        invalidateOptionsMenu();
    }

    /**
     * This method loads contact related data to the screen.
     * In case there is shared connection | common contacts for the current number, the same is fetched from server and displayed.
     */
    private void loadContactData() {
        // A phonebook match replaces the cached model and marks the contact as a phonebook
        // contact.
        ContactModel contact = PhonebookQueryHandler.newInstanceSync().searchContact(mPhoneNumber);
        if (contact != null) {
            isPhoneBookContact = true;
            mContactModel = contact;
        } else {
            isPhoneBookContact = false;
        }

        // Update the data displayed in the contact card
        mActionView.mIsPhoneContact = isPhoneBookContact;
        updateContactDetails(false, false);

        //request shared connections if valid conditions
        if (AppPreferences.getBoolean("sp_name_search_enabled", true) && Utilities.isNetworkAvailable() && !isPhoneBookContact && isShowSharedConnection) {
            String normalizedPhoneNumber = DetailController.getInstance().getNormalizedNumber(mPhoneNumber);
            RequestController.getInstance().getPathsFromNameSearch(normalizedPhoneNumber, mPathResponseListener);
        }
        invalidateOptionsMenu();
    }


    /**
     * Listener for the contact details request.
     */
    private com.norlenia.request.RequestListener<ContactModel> mDetailListener = new com.norlenia.request.RequestListener<ContactModel>() {

        @Override
        public void onRequestComplete(final Object value) {
            // The request may complete off the main thread, so all model and view updates are
            // posted to the UI thread.
            Runnable runnable = new Runnable() {
                public void run() {
                    if (value != null) {
                        mContactModel = (ContactModel) value;

                        // The fetched model does not carry the local phonebook status, so the
                        // screen's flag is copied in. The spam checks in updateAvatarImage and
                        // mAvatarListener depend on it.
                        mContactModel.setPhoneBookContact(isPhoneBookContact);
                        // Update the data displayed in the contact card
                        updateContactDetails(true, false);

                        // The provider line is shown only when the info is non-empty. Nothing here
                        // hides it again once shown.
                        String circle = Utilities.getProviderInfo(mContactModel);

                        if (!Utilities.isEmpty(circle)) {
                            mCircleTextView.setVisibility(View.VISIBLE);
                            mCircleTextView.setText(circle);
                        }
                    }
                }
            };
            runOnUiThread(runnable);
        }

        // Errors are ignored, so the card keeps whatever data it already shows.
        @Override
        public void onResponseError(Object value) {
        }
    };


    private void updateCallLogDataForContactCard() {

        // Fetches calls of every type for this number. The callback runs later and handles both a
        // populated result and a null or empty one.
        CallLogQueryHandler.newInstanceAsync(new QueryHandler.QueryListener() {
            @Override
            public void onDataFetched(Cursor cursor) {
                if (null != cursor && cursor.getCount() > 0) {
                    // The last row's date becomes the starting point for the first backup page.
                    // The cursor is then moved before its first row, the same position a freshly
                    // returned cursor has.
                    cursor.moveToLast();
                    mTimeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                    cursor.moveToFirst();
                    cursor.moveToPrevious();
                    mAdapter.setCursor(cursor);
                    mAdapter.notifyDataSetChanged();
                    // With data, the footer is set up as either a loading indicator or a load-more
                    // button, depending on whether load more was tapped earlier.
                    reinitializeLoadMoreFlags(true);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    // A null or empty cursor is still handed to the adapter, so stale rows
                    // disappear, and the empty view with its load-more button is shown.
                    mAdapter.setCursor(cursor);
                    mAdapter.notifyDataSetChanged();
                    mEmptyView.setVisibility(View.VISIBLE);
                    reinitializeLoadMoreFlags(false);
                }
                if (mActionView != null && mAdapter != null) {
                    // Keeps the action view's call count in step with the rows the adapter
                    // reports.
                    mActionView.setCallLogCount(mAdapter.getItemCount());
                }
            }
        }).fetchCalls(CallLogQuery.CALL_TYPE_ALL, mPhoneNumber);
    }

    /**
     * Update the data displayed in the contact card
     */
    private void updateContactDetails(boolean showEmail, boolean isAvatarSet) {

        // showEmail is true only from the detail listener, whose model comes from the request. The
        // false path refreshes the avatar instead. isAvatarSet is passed through and decides
        // whether updateAvatarImage may change mIsAvatarSet. Without a model nothing is updated.
        if (mContactModel == null) {
            return;
        }

        if (!isPhoneBookContact) {
            // Spam status matters only for numbers outside the phonebook. A spammer's avatar is
            // replaced at once, even on the email path.
            mActionView.mIsSpam = mContactModel.isSpammer();
            if (mActionView.mIsSpam == true) {
                updateAvatarImage(isAvatarSet);
            }

        }

        // The model's display name is used only while no name is known, so a name from the extras
        // is never overwritten. The name view is shown here but never hidden.
        if (Utilities.isEmpty(mContactName) && !Utilities.isEmpty(mContactModel.getDisplayName())) {
            mContactName = mContactModel.getDisplayName();
        }
        mActionView.mContactName = mContactName;
        // Set up the details view
        if (!Utilities.isEmpty(mContactName)) {
            mNameTextView.setVisibility(View.VISIBLE);
            mNameTextView.setText(mContactName);
        }

        if (showEmail) {
            String email = null;

            String[] emailAddresses = mContactModel.getEmailId();

            // The count badge is refreshed before the primary email is picked.
            updateEmailCountLayout(mContactModel);

            if (emailAddresses != null && emailAddresses.length > 0) {
                // mEmailIds is set only for a non-empty array, so a response without emails leaves
                // the previous list in place for merge and share.
                mActionView.mEmailIds = emailAddresses;
                email = emailAddresses[0];
            }

            if (!Utilities.isEmpty(email)) {

                mEmailTextView.setVisibility(View.VISIBLE);
                mEmailTextView.setText(email);
                // A final copy of the primary email is made so the click listeners below can
                // capture it.
                final String primaryEmailId = email;


                // Tapping the detail block starts an email to the primary address; if no app can
                // handle it, a toast is shown instead.
                mDetailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!Utilities.isEmpty(primaryEmailId)) {
                            try {
                                Intent emailIntent = IntentFactory.getSendEmailIntent(primaryEmailId);
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException e) {
                                Logger.error(e.getMessage(), e);
                                Utilities.showToast(getString(R.string.app_not_found));
                            }
                        }
                    }
                });

                // Long press copies the primary address to the clipboard and returns true, which
                // consumes the event so no click follows.
                mDetailLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!Utilities.isEmpty(primaryEmailId)) {
                            Utilities.copyToClipBoard(getApplicationContext(), primaryEmailId);
                        }
                        return true;
                    }
                });
            }
        } else {
            // Without emails to show, the avatar is refreshed for the current block, spam and
            // phonebook state.
            updateAvatarImage(isAvatarSet);
        }

        // Update the action view
        mActionView.updateActionView();

    }

    /**
     * The worker thread is started without being tracked. Its only link back to the UI is the
     * toast posted by showToastForMergeContact.
     */
    private void mergeContact(final String phoneNumber) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                mergeWithPhoneBookContact(phoneNumber);
            }
        }).start();
    }

    /**
     * Finds the phonebook raw contact for the number, then writes each non-empty known email to
     * it. It writes the avatar only when a real, non-spam avatar is shown and the phonebook entry
     * has none (avatar id 0). The toast reports merged, already merged, or contact not found.
     */
    private void mergeWithPhoneBookContact(String phoneNumber) {
        boolean isEmailMerged = false;
        PhonebookQueryHandler phonebookQueryHandler = PhonebookQueryHandler.newInstanceSync();
        String contactRawId = phonebookQueryHandler.getContactRowId(phoneNumber);
        String msg;
        if (contactRawId != null) {
            boolean isAvatarMerged = false;

            String[] emailIds = mActionView.mEmailIds;
            if (emailIds != null && emailIds.length > 0) {
                for (int i = 0; i < emailIds.length; i++) {
                    String emailId = emailIds[i];
                    if (!Utilities.isEmpty(emailId)) {
                        boolean isEmailIdSaved = phonebookQueryHandler.mergeContactEmailId(contactRawId, emailId);
                        // Once any save succeeds, the flag stays true for the remaining addresses.
                        // For example, results of false, true, false leave it true.
                        if (isEmailIdSaved || (!isEmailIdSaved && isEmailMerged)) {
                            isEmailMerged = true;
                        }
                    }
                }
            }
            if ((!mActionView.mIsSpam && mActionView.mIsAvatarSet)
                    && phonebookQueryHandler.getContactAvatarID(mPhoneNumber) == 0) {
                // The avatar bytes come from the image currently shown in the circle view.
                isAvatarMerged = phonebookQueryHandler.updateContactAvatar(contactRawId, getImageByteArray());
            }

            if (isAvatarMerged || isEmailMerged) {
                msg = getString(R.string.contact_merge_text);
            } else {
                msg = getString(R.string.contact_already_merge_text);
            }

        } else {
            msg = getString(R.string.dialog_contact_not_found);
        }
        showToastForMergeContact(msg);
    }

    private void showToastForMergeContact(final String msg) {
        // This is called from the merge thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.showToast(msg);
            }
        });

    }

    private void deleteCallLog() {
        // The confirmation dialog opens only when the list has items; otherwise a toast explains
        // there is nothing to delete. The dialog's answer arrives through onPositiveButtonPressed.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            DeleteCallLogDialogFragment.newInstance(getDeleteDialogTitle()).show(getSupportFragmentManager(), "deleteCallLog_dialog");
        } else {
            App.getInstance().showToast(getResources().getString(R.string.alert_delete_call_log_no_item), android.widget.Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPositiveButtonPressed() {
        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete call log from contact card:" + mPhoneNumber);
        // The progress dialog is skipped while finishing, but the clear request is still sent.
        if (!isFinishing()) {
            mDeleteCallLogProgressBar = new ProgressDialog(ContactCardScreen.this);
            mDeleteCallLogProgressBar.setIndeterminate(true);
            mDeleteCallLogProgressBar.setCancelable(false);
            mDeleteCallLogProgressBar.setMessage(getString(R.string.progress_bar_deleting));
            mDeleteCallLogProgressBar.show();
        }

        // Clears calls of every type for this number. The outcome reaches mDeleteRequestListener.
        new ClearCallLogRequestManager().clearCallLogs(CallLogQuery.CALL_TYPE_ALL, mPhoneNumber, null, mDeleteRequestListener);
    }

    @Override
    public void onNegativeButtonPressed() {
    }

    private RequestListener<Integer> mDeleteRequestListener = new RequestListener<Integer>() {
        @Override
        public void onRequestComplete(Object object) {
            // On success, the progress dialog is dismissed and sendBroadcastMessage runs. It asks
            // call-log lists to refresh and then finishes this screen.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mDeleteCallLogProgressBar && mDeleteCallLogProgressBar.isShowing()) {
                            mDeleteCallLogProgressBar.dismiss();
                            mDeleteCallLogProgressBar = null;
                        }
                        Logger.debug(getClass().getSimpleName(), "CallLogListChangeListener called");
                        sendBroadcastMessage();
                    }
                });
            }
        }

        @Override
        public void onResponseError(Object object) {
            // On failure, only the progress dialog is dismissed, and the card stays open with its
            // current list.
            if (null != ContactCardScreen.this && !isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mDeleteCallLogProgressBar && mDeleteCallLogProgressBar.isShowing()) {
                            mDeleteCallLogProgressBar.dismiss();
                            mDeleteCallLogProgressBar = null;
                        }
                    }
                });
            }
        }
    };

    /**
     * Phonebook contacts read "name (number)", other named numbers read "number (name)", and a
     * lone number stands by itself. For example, a named non-phonebook number gives "+123 (Alex)".
     * The text is then inserted into the confirmation string.
     */
    private String getDeleteDialogTitle() {
        String title = "";
        if (isPhoneBookContact && mContactName != null && mPhoneNumber != null) {
            title = mContactName + " (" + mPhoneNumber + ")";
        } else if (!Utilities.isEmpty(mContactName) && mPhoneNumber != null) {
            title = mPhoneNumber + " (" + mContactName + ")";
        } else if (mPhoneNumber != null) {
            title = mPhoneNumber;
        }
        return App.getInstance().getResources().getString(R.string.delete_calllog_for_contact_confirm_message, title);
    }

    /**
     * Get the image as byte array
     *
     * @return
     */
    private byte[] getImageByteArray() {

        // The drawable is cast to RoundedDrawable to reach its bitmap, which is encoded as JPEG at
        // quality 100. Without a drawable the result is null.
        Drawable drawable = mAvatarCircleImageView.getDrawable();
        byte[] imageBytes = null;
        if (drawable != null) {
            Bitmap mBitmap = ((RoundedDrawable) drawable).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            imageBytes = stream.toByteArray();
        }
        return imageBytes;

    }

    /**
     * Method to launch the full screen view of the DP of this contact
     */
    private void showFullAvatarScreen() {

        // The full-screen avatar is looked up by the normalized number, with the name passed along
        // for display.
        String normalizedPhoneNumber = DetailController.getInstance().getNormalizedNumber(mPhoneNumber);
        Intent fullAvatarIntent = new Intent(this, FullAvatarScreen.class);
        fullAvatarIntent.putExtra("number", normalizedPhoneNumber);
        fullAvatarIntent.putExtra("name", mContactName);
        startActivity(fullAvatarIntent);
    }

    /**
     * Listener for the avatar request.
     */
    private RequestListener<AvatarModel> mAvatarListener = new RequestListener<AvatarModel>() {

        // The bitmap is held on the listener instance. A later callback without an AvatarModel
        // therefore shows the previously received bitmap again.
        Bitmap avatar;

        @Override
        public void onRequestComplete(Object value) {
            ContactCardScreen.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The spam check runs first. A non-phonebook spammer gets the spam drawable,
                    // and mIsAvatarSet is cleared so tapping does not open a full-screen view.
                    if (mContactModel != null && !mContactModel.isPhoneBookContact() && mContactModel.isSpammer()) {

                        mAvatarCircleImageView.setImageResource(R.drawable.spam);
                        mActionView.mIsAvatarSet = false;
                        return;
                    }

                    if ((null != value) && value instanceof AvatarModel) {

                        AvatarModel avatarModel = (AvatarModel) value;
                        avatar = avatarModel.getBitmap();
                    }

                    // Without a bitmap the current image is left unchanged. A received bitmap
                    // enables the view and marks the avatar as set, so taps open it full screen.
                    if (avatar != null) {
                        mAvatarCircleImageView.setImageBitmap(avatar);
                        mAvatarCircleImageView.setEnabled(true);
                        mActionView.mIsAvatarSet = true;
                    }
                }
            });
        }

        @Override
        public void onResponseError(Object errorCode) {}
    };

    /**
     * The broadcast does not say which number changed. Each card re-reads its own status and acts
     * only if it differs from the one held by the action view.
     */
    private BroadcastReceiver blockEventListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ContactCardScreen.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Check if status changed
                    boolean currBlockStatus = isContactBlocked(mPhoneNumber);

                    // Ignore if no change in blocked status for this
                    // particular number
                    if (currBlockStatus == mActionView.mIsBlocked) {
                        // No change in status. Return.
                        return;
                    }

                    // Updates the action view. The avatar refresh with false re-tints it without
                    // touching mIsAvatarSet, and the list is redrawn so rows reflect the new
                    // filter state.
                    mActionView.mIsBlocked = currBlockStatus;
                    mActionView.updateActionView();

                    // Update image for dp
                    updateAvatarImage(false);

                    // Update filter status in call history
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Lists every known address in a dialog. An empty or null array opens nothing.
     */
    private void showAllEmailDs(String[] emailAddresses) {
        if (emailAddresses != null && emailAddresses.length > 0) {
            EmailIdDialogFragment fragment = EmailIdDialogFragment.newInstance();
            fragment.setEmailIdsArray(emailAddresses);
            fragment.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * The badge counts the addresses beyond the first one shown. For example, three addresses
     * display "2". With one or none, the badge is hidden only if it is currently visible.
     */
    private void updateEmailCountLayout(ContactModel contactModel) {
        final String[] emailAddresses = contactModel.getEmailId();
        if (emailAddresses != null && emailAddresses.length > 1) {
            mEmailCountTextView.setVisibility(View.VISIBLE);
            mEmailCountBg.setVisibility(View.VISIBLE);
            mEmailCountBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllEmailDs(emailAddresses);
                }
            });
            mEmailCountTextView.setText("" + (emailAddresses.length - 1));
        } else if (mEmailCountTextView.getVisibility() == View.VISIBLE) {
            mEmailCountTextView.setVisibility(View.GONE);
            mEmailCountBg.setVisibility(View.GONE);
        }

    }

    /**
     * There are three cases: a blocked number gets its thumbnail tinted with the block color on
     * both the avatar and the background; a non-phonebook spammer gets the spam drawable with the
     * tints cleared; any other number gets its thumbnail with the tints cleared. In the thumbnail
     * cases, DetailController's result updates mIsAvatarSet only when isAvatarSet is true.
     */
    private void updateAvatarImage(boolean isAvatarSet) {

        if (mActionView != null && mActionView.mIsBlocked) {
            boolean isAv = DetailController.getInstance().setThumbnailOnFullAvatarForContactCard(mActionView.mAvatarHolder.mAvatarView, mContactModel, isAvatarSet);
            // A LightingColorFilter with add 0 multiplies each color channel by the block color,
            // so the image takes on that color's tone.
            LightingColorFilter colorFilter = new LightingColorFilter(getResources().getColor(R.color.block_color), 0);
            mAvatarCircleImageView.setColorFilter(colorFilter);
            mBackgroundImageView.setColorFilter(colorFilter);
            if (isAvatarSet) {
                mActionView.mIsAvatarSet = isAv;
            }
        } else if ((mContactModel != null && !isPhoneBookContact) && mContactModel.isSpammer()) {
			/*
			 * This flag is set when the intends to display full avatar screen.
			 * If we set the avatar as spam.jpeg, we disable this feature.
			 */

            mAvatarCircleImageView.setImageResource(R.drawable.spam);
            mAvatarCircleImageView.setColorFilter(null);
            mBackgroundImageView.setColorFilter(null);
            mActionView.mIsAvatarSet = false;

        } else {
            boolean isAv = DetailController.getInstance().setThumbnailOnFullAvatarForContactCard(mActionView.mAvatarHolder.mAvatarView, mContactModel, isAvatarSet);
            mAvatarCircleImageView.setColorFilter(null);
            mBackgroundImageView.setColorFilter(null);
            if (isAvatarSet) {
                mActionView.mIsAvatarSet = isAv;
            }
        }
    }

    /**
     * Re-reads the load more state after the call logs were (re)loaded
     * (For eg: onCreate, DataChangeObserver callbacks).
     *
     * @param hasData : is there any data in the call logs table,
     *                this tells whether to show group view item or centered load more button.
     */
    private void reinitializeLoadMoreFlags(boolean hasData) {
        // Runs after every local reload. It decides whether the footer shows a button or loading
        // text, and whether the empty view starts loading on its own.
        mLoadMoreAlreadyClicked = DetailController.getInstance().containsLoadMoreClickedId(CallLogQuery.CALL_TYPE_CONTACT_CARD);
        // With backup loading disabled, the empty-view button is hidden and the paging flags are
        // left as they are.
        if (Utilities.isBackupCallLogEnabled()) {
            if (hasData) {
                if (mLoadMoreAlreadyClicked) {
                    // With rows and an earlier tap, the footer shows loading text, and
                    // mShowLoadMore false lets reaching the bottom fetch pages. Without an earlier
                    // tap, the footer offers the button and scroll paging waits for it.
                    mAdapter.updateFooterViewText(getResources().getString(R.string.loading_history_call_log));
                    mShowLoadMore = false;
                } else {
                    mAdapter.showFooterView();
                    mShowLoadMore = true;
                }
            } else {
                // With no rows and an earlier tap, a load starts at once from the empty view.
                // Otherwise the button offers past history.
                if (mAdapter.getItemCount() <= 0) {
                    if (mLoadMoreAlreadyClicked) {
                        mEmptyViewLoadMoreButton.setText(getResources().getString(R.string.loading_history_call_log));
                        loadMoreWhenAlreadyClicked(false);
                    } else {
                        mEmptyViewLoadMoreButton.setText(getResources().getString(R.string.show_past_history));
                    }
                }
            }
            //Allow loading more call logs again
            mhasMoreCallLogsToLoad = true;
            // The "no more" toast is re-armed, together with mhasMoreCallLogsToLoad on the line
            // above, so a fresh list can page and report its end again.
            mNoMoreHistoryToast = true;
        } else {
            mEmptyViewLoadMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * The empty-view button passes false. true marks a footer tap and switches the footer to
     * loading text. Clearing mShowLoadMore also lets later scrolling continue the paging.
     */
    public void onLoadMoreClicked(boolean fromFooter) {
        //hides the load more button
        mShowLoadMore = false;
        if (fromFooter) {
            mLoadMoreFromFooterFlag = true;
            mAdapter.updateFooterViewText(getResources().getString(R.string.loading_history_call_log));
        } else {
            mLoadMoreFromFooterFlag = false;
            mEmptyViewLoadMoreButton.setText(getResources().getString(R.string.loading_history_call_log));
        }

        loadMoreCallLogs();
    }

    /**
     * Works like onLoadMoreClicked but leaves the button texts alone. It is used when the tap was
     * already recorded earlier.
     */
    private void loadMoreWhenAlreadyClicked(boolean fromFooter) {
        mShowLoadMore = false;
        if (fromFooter) {
            mLoadMoreFromFooterFlag = true;
        } else {
            mLoadMoreFromFooterFlag = false;
        }
        loadMoreCallLogs();
    }

    /**
     * The manager is created on first use and reused for later pages.
     */
    private void loadMoreCallLogs() {

        if (null == mBackupCallLogRequestManager) {
            mBackupCallLogRequestManager = new BackupCallLogRequestManager();
        }

        //to prevent onSrolled from calling this method if request is in progress
        if (!isCallLogLoadRequestRunning) {
            isCallLogLoadRequestRunning = true;
            Logger.debug("ContactCardScreen loadMoreCallLogs:" + mTimeStamp, 2112);
            // Requests the next backup page for this number, starting from mTimeStamp. The result
            // reaches mListener.
            mBackupCallLogRequestManager.loadCallLogs(CallLogQuery.CALL_TYPE_ALL, mTimeStamp, mPhoneNumber, mListener);
        }
    }


    /**
     * Handles one backup page: it merges rows into the adapter, moves mTimeStamp on, and stops
     * paging once an empty page arrives.
     */
    private RequestListener<Cursor> mListener = new RequestListener<Cursor>() {

        @Override
        public void onRequestComplete(final Object value) {
            ContactCardScreen.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (null == value) {
                        return;
                    }
                    Cursor oldCursor = (Cursor) value;
                    // While the screen is finishing, the page's cursor is closed and nothing is
                    // merged.
                    if (ContactCardScreen.this.isFinishing()) {
                        oldCursor.close();
                        return;
                    }
                    if (null != oldCursor && oldCursor.getCount() > 0) {
                        mEmptyView.setVisibility(View.GONE);

                        // A page of fewer than 20 rows is treated as the last one, so the control
                        // that started the request is hidden.
                        if (oldCursor.getCount() < 20) {
                            mhasMoreCallLogsToLoad = false;
                            if (mLoadMoreFromFooterFlag) {
                                mAdapter.hideFooterView();
                            } else {
                                mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                            }
                        }

                        // Update timestamp based on load more cursor
                        mhasMoreCallLogsToLoad = true;
                        // The last row's date becomes the starting point for the next page. The
                        // cursor is rewound before merging.
                        if (oldCursor.moveToLast()) {
                            updateTimeStampForLastCallLog(oldCursor.getLong(oldCursor.getColumnIndex("date")));
                        }
                        oldCursor.moveToFirst();
                        mAdapter.mergeCursorToExistingCursor(oldCursor);
                        mAdapter.notifyDataSetChanged();
                    } else if (null != oldCursor) {
                        // An empty page closes its cursor, stops paging, hides the starting
                        // control and shows the end-of-history toast once.
                        oldCursor.close();
                        mhasMoreCallLogsToLoad = false;
                        if (mLoadMoreFromFooterFlag) {
                            mAdapter.hideFooterView();
                        } else {
                            mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                        }
                        if (mNoMoreHistoryToast) {
                            mNoMoreHistoryToast = false;
                            Toast.makeText(App.getInstance().getApplicationContext(), R.string.no_more_call_records, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The flag is cleared so the next scroll or tap can request another page, and
                    // the call count is refreshed.
                    isCallLogLoadRequestRunning = false;
                    if (null != mActionView && null != mAdapter) {
                        mActionView.setCallLogCount(mAdapter.getItemCount());
                    }
                }
            });


        }

        @Override
        public void onResponseError(Object errorCode) {

            ContactCardScreen.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Failure clears the in-flight flag and hides the control.
                    // mhasMoreCallLogsToLoad is unchanged, so reaching the bottom again can retry
                    // the request.
                    isCallLogLoadRequestRunning = false;
                    if (mLoadMoreFromFooterFlag) {
                        mAdapter.hideFooterView();
                    } else {
                        mEmptyViewLoadMoreButton.setVisibility(View.GONE);
                    }
                }
            });

        }
    };

    /**
     * The parameter shares the field's name, so the field is reached through this.
     */
    private void updateTimeStampForLastCallLog(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // The last item is on screen exactly when total minus visible equals the first visible
            // position. For example, 25 items with 6 visible and the first at 19 gives 25 - 6 =
            // 19, which counts as the bottom.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            visibleItemCount = layoutManager.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisiblesItems = layoutManager.findFirstVisibleItemPosition();

            if ((totalItemCount - visibleItemCount) == firstVisiblesItems) {
                // Paging requires backup enabled, no pending footer button and more rows to load.
                // After an earlier tap, the footer is marked as the source; otherwise the previous
                // source flag is kept.
                if (Utilities.isBackupCallLogEnabled() && (!mShowLoadMore && mhasMoreCallLogsToLoad)) {
                    if (mLoadMoreAlreadyClicked) {
                        loadMoreWhenAlreadyClicked(true);
                    } else {
                        Logger.info("Transport : OnScroll load more call logs");
                        loadMoreCallLogs();
                    }
                } else if (Utilities.isBackupCallLogEnabled() && (!mShowLoadMore && !mhasMoreCallLogsToLoad)) {
                    // At the end of history, the toast is shown only once until the flags are
                    // reset.
                    if (mNoMoreHistoryToast) {
                        mNoMoreHistoryToast = false;
                        Toast.makeText(App.getInstance().getApplicationContext(), R.string.no_more_call_records, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * The tag is the node's model, set in showCommonConnections. Tapping opens a new card for that
     * contact with shared connections enabled.
     */
    private View.OnClickListener sharedConnectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NameSearchContactModel contactModel = (NameSearchContactModel) v.getTag();
            openContactCardScreen(Utilities.addPlusToPhoneNo(contactModel.getPhoneNumber()),
                    contactModel.getDisplayName(), contactModel.isPhoneBookContact(), true);
        }
    };

    /**
     * This is the listener whenever we get the response from server for any of the shared connections queries.
     */
    private RequestListener<Object> mPathResponseListener = new RequestListener<Object>() {
        @Override
        public void onRequestComplete(final Object value) {
            // Each path is a list of nodes. Every node except the last is drawn with an arrow: if
            // it is the user's own number it is labeled "you" and is not clickable, otherwise it
            // takes the phonebook name and opens a card. The last node has no arrow and is not
            // clickable. For example, two paths A→B→C and D→E→F produce six nodes with one
            // separator between them.
            if (value != null && value instanceof PathSearchResponseList) {
                List<List<NameSearchContactModel>> pathsList = ((PathSearchResponseList) value).getPaths();
                // The number of returned paths is recorded as an analytics event; an error records
                // zero.
                trackForSuggestedSharedPaths(pathsList.size());

                String phoneNumber = Utilities.getNormalizedNumber(User.getInstance().getPhoneNumber(),
                        User.getInstance().getCountryCode());
                // The plus sign is removed from both sides so the comparison below ignores
                // formatting differences.
                String myNumber = Utilities.removePlusFromPhoneNo(phoneNumber); //compare numbers without the leading '+'

                int sizeOfPathList = pathsList.size();
                int listCount = 0;
                for (List<NameSearchContactModel> models : pathsList) {
                    int position = 0;
                    for (NameSearchContactModel model : models) {
                        if (position < models.size()-1) {
                            if (Utilities.removePlusFromPhoneNo(models.get(position).getPhoneNumber()).equalsIgnoreCase(myNumber)) {
                                model.setFirstName(getString(R.string.you));
                                model.setContactDisplayName(User.getInstance().getFirstName() + " " + User.getInstance().getLastName());
                                showCommonConnections(model, true, false);
                            } else {
                                ContactModel contactModel = DetailController.getInstance().requestContactNameFromPhoneBook(model.getPhoneNumber());
                                if (contactModel != null) {
                                    model.setFirstName(contactModel.getFirstName());
                                    model.setLastName(contactModel.getLastName());
                                }
                                showCommonConnections(model, true, true);
                            }
                        } else if (position == models.size()-1){
                            showCommonConnections(models.get(models.size()-1), false, false);
                        }
                        position++;
                    }
                    // A separator goes between paths but not after the last one.
                    if (listCount < sizeOfPathList-1) {
                        addSeparatorView();
                    }
                    listCount++;
                }
            }
        }

        @Override
        public void onResponseError(final Object statusCode) {
            trackForSuggestedSharedPaths(0);
        }
    };

    /**
     * Sends the event with the path count in its parameter, for example "path_2" for two paths.
     */
    private void trackForSuggestedSharedPaths(int paths) {
        String action = "shared_connection";
        String label = "action_suggestion";
        String parameter = "path_" + paths;
        Utilities.recordEvent(action, label, parameter);
    }

    /**
     * Tells call-log lists to refresh, then closes this screen. Any exception is only printed.
     */
    public void sendBroadcastMessage() {
        try {
            Intent intent = new Intent("com.norlenia.action.refreshcallloglist");
            LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).sendBroadcast(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Adds one node of a shared connection path to the common connections view.
     *
     * @param contactModel : contact shown in the node
     * @param showArrow : if the pic is before arrow
     * @param fromServer : whether the node opens its contact card on click
     */
    public void showCommonConnections(final ContactModel contactModel, final boolean showArrow, boolean fromServer) {

        // The view is inflated without a parent, so the layout's root params are dropped; explicit
        // wrap-content params with 2 dp side margins are used instead.
        View commonConnView = getLayoutInflater().inflate(R.layout.common_connection_layout_item, null);

        RoundedImageView commConnAvatarView = (RoundedImageView) commonConnView.findViewById(R.id.comm_conn_avatar);
        TextView commConnNameTextView = (TextView) commonConnView.findViewById(R.id.comm_conn_text);
        ImageView arrowImageView = (ImageView)commonConnView.findViewById(R.id.arrow_image_view);

        DetailController.getInstance().setThumbnailForCommonConnection(commConnAvatarView,
                Utilities.addPlusToPhoneNo(contactModel.getPhoneNumber()));

        // The label falls back to the number with a plus sign when no first name is known.
        if (Utilities.isEmpty(contactModel.getFirstName())) {
            commConnNameTextView.setText(Utilities.addPlusToPhoneNo(contactModel.getPhoneNumber()));
        } else {
            commConnNameTextView.setText(contactModel.getFirstName());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 2 dp to pixels for the side margins; at density 2, for example, that is 4 px.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        params.setMargins(paddingPx, 0, paddingPx, 0);

        if (showArrow) {
            arrowImageView.setVisibility(View.VISIBLE);
        } else {
            arrowImageView.setVisibility(View.GONE);
        }

        commonConnView.setTag(contactModel); //put Contact model as tag to open the contact card on click

        // Only nodes flagged as clickable get the click listener, so "you" and end nodes do not
        // open a card.
        if (fromServer) {
            commonConnView.setOnClickListener(sharedConnectionListener);
        }

        mCommConnLinearLayout.addView(commonConnView, params);
        // The card becomes visible as soon as the first node is added.
        mCommConnCardView.setVisibility(View.VISIBLE);

        if (!PlatformUtilities.isVersion21orAbove21()) {
            mCommConnSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In order to separate the different paths, we add separator view.
     */
    private void addSeparatorView() {
        // 16 dp in pixels sets the scale: the line is 1 dp wide, with 16 dp side margins, 4 dp on
        // top and 8 dp below. At density 2 that is 2 px wide, with 32, 8 and 16 px margins.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paddingPx / 16, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(paddingPx, paddingPx / 4, paddingPx, paddingPx / 2);

        View seperator = new View(ContactCardScreen.this);
        seperator.setBackgroundColor(getResources().getColor(R.color.contact_card_seperator_color));
        mCommConnLinearLayout.addView(seperator, params);
    }

    /**
     * Sends the same extras that onCreate reads. The caller is set to this class, so Up from the
     * new card returns here.
     */
    private void openContactCardScreen(final String phoneNumber, String displayName, boolean isPhoneBookContact,
                                       boolean isShowSharedConnection) {
        Intent contactCardIntent = IntentFactory.getContactCardIntent(ContactCardScreen.this);
        contactCardIntent.putExtra("number", phoneNumber);
        contactCardIntent.putExtra("isPhoneBookContact", isPhoneBookContact);
        contactCardIntent.putExtra("name", displayName);
        contactCardIntent.putExtra("caller", getClass().getName());
        contactCardIntent.putExtra("extra_show_shared_connection", isShowSharedConnection);
        startActivity(contactCardIntent);
    }
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The fraction is the absolute offset over the total scroll range. For example, an offset
        // of -200 with a range of 400 gives 0.5.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / maxScroll;

        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    /**
     * On each transition across the threshold, the title fades in or out. Phonebook contacts show
     * their name; other numbers keep the number set in onCreate.
     */
    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if (!mIsTheTitleVisible) {
                startAlphaAnimation(mToolbarTitleTextView, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                if (isPhoneBookContact)
                    mToolbarTitleTextView.setText(mContactName);
                mIsTheTitleVisible = true;
            }
        } else {

            if (mIsTheTitleVisible) {
                startAlphaAnimation(mToolbarTitleTextView, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                if (isPhoneBookContact)
                    mToolbarTitleTextView.setText(mContactName);
                mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * The detail block fades out once the bar is 30% collapsed and fades back in below that.
     */
    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if (mIsTheTitleContainerVisible) {
                startAlphaAnimation(mDetailLayout, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }
        } else {
            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mDetailLayout, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }
}
