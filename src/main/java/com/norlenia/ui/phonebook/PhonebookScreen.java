/*
 * Hosts the phonebook list: it asks for permission to read contacts, starts an asynchronous
 * contacts query and hands each resulting cursor to PhonebookAdapter. Typing in the search box
 * runs the query again with the trimmed text, and contact-change notifications run it again with
 * the current query. After data arrives, on resume and when scrolling stops, it requests missing
 * names and thumbnails for the visible rows. A delayed message of 200 ms combines repeated
 * requests into one. When started with the isPickerAction extra, it returns the tapped contact as
 * its result and finishes instead of opening contact cards.
 */
package com.norlenia.ui.phonebook;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.norlenia.R;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.logger.Logger;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.storage.queryhandler.QueryHandler;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.common.DividerItemDecoration;
import com.norlenia.ui.common.ViewData;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.lang.reflect.Field;

public class PhonebookScreen extends BaseActivity implements DataChangeObserver.ContactChangedListener {
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult.
     */
    public static int PERMISSION_ALL = 1;
    /**
     * Message code for dataRequestHandler. updateContactDetailsHandler keeps at most one such
     * message pending.
     */
    private final int REQUEST_VISIBLE_CONTACTS_DATA = 0;
    private boolean isPickerAction;
    private PhonebookAdapter mPhonebookAdapter;
    private RecyclerView mRecyclerView;
    private PhonebookQueryHandler queryHandler;
    private SearchView mSearchView = null;
    String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    private String adId;
    private boolean adStatus;
    /**
     * Set first in onDestroy, so that a query result arriving later is closed rather than handed
     * to the adapter.
     */
    private boolean mDestroyed;

    /**
     * Returns true below Android 6.0, where permissions are granted at install time, and also true
     * when context or permissions is null. Otherwise it returns false as soon as one permission is
     * not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_screen);
        setUpToolBar();
        mRecyclerView = (RecyclerView) findViewById(R.id.phonebook_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                this,
                LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.phonebook_recyclerview_padding_left),
                getResources().getDimensionPixelOffset(R.dimen.phonebook_recyclerview_padding_right)
        ));

        // init() runs here whether or not the permission is granted yet; a later grant runs the
        // query again from onRequestPermissionsResult.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        init();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_ALL) {
            // If the request was denied or cancelled (empty grantResults), the screen stays as it
            // is and no new query runs.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // Checks the actual permission state again and asks once more if it is still missing.
            // The contact list is queried again only when the permission holds.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
                return;
            }
            onContactDataChanged();
        }
    }

    /**
     * Wires up the fast scroller, the adapter and the query handler. queryHandler must exist
     * before updatePhonebookContacts is called, because that method uses it.
     */
    private void init() {
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) findViewById(R.id.phonebook_recyclerview_fast_scroller);
        SectionTitleIndicator sectionTitleIndicator = (SectionTitleIndicator) findViewById(R.id.fast_scroller_section_title_indicator);
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(mRecyclerView);
        //  Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        mRecyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
        //  Connect the section indicator to the scroller
        fastScroller.setSectionIndicator(sectionTitleIndicator);

        //Initialize and set adapter
        View emptyView = findViewById(R.id.emptyView);
        isPickerAction = getIntent().getBooleanExtra("isPickerAction", false);
        mPhonebookAdapter = new PhonebookAdapter(this, isPickerAction, emptyView);
        mRecyclerView.setAdapter(mPhonebookAdapter);
        // addOnScrollListener keeps the fast scroller's listener, set above with
        // setOnScrollListener, and adds this one beside it, so both receive scroll events.
        mRecyclerView.addOnScrollListener(mScrollListener);

        queryHandler = PhonebookQueryHandler.newInstanceAsync(new QueryHandler.QueryListener() {
            @Override
            public void onDataFetched(Cursor cursor) {
                // The query runs asynchronously, so its result can arrive after onDestroy. In that
                // case the cursor is closed here, because no adapter will take ownership of it.
                if (mDestroyed) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                mPhonebookAdapter.swapCursor(cursor);
                // Schedules a request for the names and thumbnails of visible rows 200 ms after
                // the new data is handed to the adapter.
                updateContactDetailsHandler(false);
            }
        });

        // Registered here and removed in onDestroy; contact changes arrive through
        // onContactDataChanged.
        DataChangeObserver.getInstance().addContactListener(this);
        // The initial load runs with no filter text.
        updatePhonebookContacts(null);

        // Setup Add contact action
        FloatingActionButton mAddContactView = (FloatingActionButton) findViewById(R.id.fab);
        mAddContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addContactIntent = IntentFactory.getAddContactIntent(PhonebookScreen.this);
                // If the device has no activity for the add-contact intent, the error is only
                // logged.
                try {
                    startActivity(addContactIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(e.getMessage(), e);
                }
            }
        });

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.ads_container);
        AdsProvider.getInstance().showNativeBanner("phonebook-bottom", adContainer);
    }

    private void updatePhonebookContacts(String filterText) {
        // Pending avatar requests are cleared before each new query, since the rows they were made
        // for may change.
        DetailController.getInstance().clearAvatarRequestList();
        queryHandler.fetchContacts(filterText);
    }

    private void setUpToolBar() {
        Toolbar mainToolBar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolBar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar that was just set as the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Detail requests are sent only when the contacts permission is granted.
        if (hasPermissions(this, PERMISSIONS)) {
            updateContactDetailsHandler(false);
        }
    }

    /**
     * Cancels any pending detail request and, unless cancelOnly is set, schedules a new one 200 ms
     * later. Each call within that window restarts the delay, so a burst of calls leads to a
     * single requestContactsData run.
     */
    private void updateContactDetailsHandler(boolean cancelOnly) {
        if (dataRequestHandler != null) {
            if (dataRequestHandler.hasMessages(REQUEST_VISIBLE_CONTACTS_DATA)) {
                dataRequestHandler.removeMessages(REQUEST_VISIBLE_CONTACTS_DATA);
            }
            if (!cancelOnly) {
                dataRequestHandler.sendEmptyMessageDelayed(REQUEST_VISIBLE_CONTACTS_DATA, 200);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Order matters here. The flag stops late query results, removing the listener stops new
        // queries, cancelling the message stops a later requestContactsData, and swapCursor(null)
        // closes the current cursor.
        mDestroyed = true;
        mSearchView = null;
        DataChangeObserver.getInstance().removeContactListener(this);
        updateContactDetailsHandler(true);
        mPhonebookAdapter.swapCursor(null);//clearing reference
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * requestContactsData touches the views on that thread.
     */
    private Handler dataRequestHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_VISIBLE_CONTACTS_DATA) {
                requestContactsData();
            }
        }
    };

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            // When scrolling stops, any pending delayed request is dropped and the visible rows
            // are requested at once.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                updateContactDetailsHandler(true);
                requestContactsData();
            }
        }
    };

    /**
     * Walks the visible positions from last to first, so requests go out for the bottom row first.
     * Positions whose holder is missing or of another type are skipped.
     */
    private void requestContactsData() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePos = layoutManager.findLastVisibleItemPosition();

        for (int i = lastVisiblePos; i >= firstVisiblePos; i--) {
            if (mRecyclerView.findViewHolderForLayoutPosition(i) instanceof PhonebookAdapterViewHolder) {
                PhonebookAdapterViewHolder holder = (PhonebookAdapterViewHolder) mRecyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null) {
                    requestContactData(holder);
                }
            }
        }
    }

    private void requestContactData(PhonebookAdapterViewHolder holder) {
        final ViewData viewData = holder.mViewData;
        if (viewData != null) {
            // A name is requested by phone number only when the row has none.
            if (Utilities.isEmpty(viewData.mContactName)) {
                DetailController.getInstance().requestContactName(viewData.getPhoneNumber());
            }

            // A thumbnail is requested only when binding could not set one.
            if (!viewData.mIsAvatarSet) {
                DetailController.getInstance().requestThumbnailNew(viewData.mAvatarHolder, viewData.getPhoneNumber(), viewData.mPhotoId);
            }
        }
    }

    /**
     * Called by PhonebookAdapter in picker mode; it sets the result and closes the screen in one
     * step.
     */
    public void setResultData(int result, Intent data) {
        setResult(result, data);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.phonebook_search_menu, menu);

        final MenuItem searchViewMenuItem = menu.findItem(R.id.action_phonebook_search);
        // mSearchView stays null until the menu is created, which is why onBackPressed and
        // onContactDataChanged check it.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
        customizeSearchView();
        mSearchView.setQueryHint(getString(R.string.phonebook_search_hint));

        // listening to search query text change
        mSearchView.setOnQueryTextListener(mQueryTextChangeListener);

        return true;
    }

    private void customizeSearchView() {

        // search view
        int id = mSearchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        // The search field is found through the platform id android:id/search_src_text, resolved
        // at run time. When it is found, it gets new colours and a search IME action.
        AutoCompleteTextView textView = (AutoCompleteTextView) mSearchView.findViewById(id);

        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setHintTextColor(getResources().getColor(R.color.lightgrey));
            textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }

        // background of search plate
        int plateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        // The search plate is found the same way, and its background is replaced only when it is
        // found.
        View searchPlate = mSearchView.findViewById(plateId);

        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.textbox_white);
        }

        // cursor, close and search icons via reflection
        try {
            // Reflection reaches private framework fields to set the text cursor drawable and the
            // close and search icons. If a field is missing or inaccessible, only the stack trace
            // is printed, and the remaining steps in the block are skipped.
            Field textViewField = TextView.class.getDeclaredField("mCursorDrawableRes");
            textViewField.setAccessible(true);
            textViewField.set(textView, R.drawable.cursor);

            Field searchViewField = SearchView.class.getDeclaredField("mCloseButton");
            searchViewField.setAccessible(true);
            ImageView img = (ImageView) searchViewField.get(mSearchView);
            img.setImageResource(R.drawable.calling_close);

            searchViewField = SearchView.class.getDeclaredField("mSearchButton");
            searchViewField.setAccessible(true);
            img = (ImageView) searchViewField.get(mSearchView);
            img.setImageResource(R.drawable.pb_search);

        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        } catch (NoSuchFieldException exception) {
            exception.printStackTrace();
        }
    }

    private final SearchView.OnQueryTextListener mQueryTextChangeListener = new SearchView.OnQueryTextListener() {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens as the text changes.
        @Override
        public boolean onQueryTextSubmit(String query) {
            //do nothing
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Whitespace-only text becomes null, the same value init uses for the unfiltered load;
            // for example, a query of two spaces is sent as null.
            String searchString = null;
            if (newText != null) {
                searchString = newText.trim();
                if (searchString.equalsIgnoreCase("")) {
                    searchString = null;
                }
            }

            updatePhonebookContacts(searchString);
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // A picker closes without setting a result; otherwise Up navigates to the parent
                // activity.
                if (isPickerAction) {
                    finish();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search box, and only the next press leaves the screen.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onContactDataChanged() {
        CharSequence filterStr = null;
        if (mSearchView != null) {
            filterStr = mSearchView.getQuery();
        }

        updatePhonebookContacts((filterStr != null) ? filterStr.toString() : null);
    }

    /**
     * Fills a native content ad view with the headline, body and advertiser text on white
     * backgrounds, and registers each view with the ad view. The logo is used when present,
     * otherwise the first image if there is one. setNativeAd comes last, after all asset views are
     * registered.
     */
    private void displayAdContents(NativeContentAdView adView, NativeContentAd nativeContentAd) {

        TextView headline = (TextView) adView.findViewById(R.id.ads_headline);
        headline.setText(nativeContentAd.getHeadline());
        headline.setBackgroundColor(Color.WHITE);
        adView.setHeadlineView(headline);

        TextView caption = (TextView) adView.findViewById(R.id.ads_caption);
        caption.setText(nativeContentAd.getBody());
        caption.setBackgroundColor(Color.WHITE);

        adView.setBodyView(caption);

        TextView author = (TextView) adView.findViewById(R.id.ads_author);
        author.setText(nativeContentAd.getAdvertiser());
        author.setBackgroundColor(Color.WHITE);

        adView.setAdvertiserView(author);

        ImageView imageView = (ImageView) adView.findViewById(R.id.ads_image);
        if (nativeContentAd.getLogo() != null) {
            imageView.setImageDrawable(nativeContentAd.getLogo().getDrawable());
            adView.setLogoView(imageView);
        } else {
            if (!nativeContentAd.getImages().isEmpty() && nativeContentAd.getImages().get(0) != null) {
                imageView.setImageDrawable(nativeContentAd.getImages().get(0).getDrawable());
                adView.setImageView(imageView);
            }
        }

        adView.setNativeAd(nativeContentAd);
    }

}
