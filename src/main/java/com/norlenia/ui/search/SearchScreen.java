/*
 * Looks up a contact by phone number or by name. The query can come from the text box, a tapped
 * history suggestion, a voice result, an ACTION_SEARCH intent, a "search_string" extra or the
 * clipboard. Most paths go through searchForContact: text that passes isValidDigits goes to
 * searchContactByNumber and is answered by mReqListener, while other text goes to
 * searchContactByName and is answered by mNameReqListener. Both listeners refill mSearchResults,
 * the list ContactSearchAdapter draws from, and post adapter refreshes and progress changes
 * through runOnUiThread. Name results arrive in pages: mNameSearchResponseList keeps the last
 * page, and reaching the end of the list calls onLoadMore, which is guarded by mHasMoreDataToLoad
 * and mIsMoreLoadRunning. After a successful search the screen may offer a Facebook post or a
 * rating dialog.
 */
package com.norlenia.ui.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.model.ContactModel;
import com.norlenia.model.CountryModel;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.NameSearchResponseList;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.notification.SearchProgressNotification;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.request.strategy.NameSearchRequestStrategy;
import com.norlenia.services.AppServiceError;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.DividerItemDecoration;
import com.norlenia.ui.common.ExtendedLinearLayoutManager;
import com.norlenia.ui.rate.RateHolaaApp;
import com.norlenia.ui.registration.UploadHelper;
import com.norlenia.utils.Connectivity;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

import java.util.ArrayList;
import java.util.List;

public class SearchScreen extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell apart results from the country list, the
     * speech recognizer and the ad screen.
     */
    private final int REQUEST_CODE_SELECT_COUNTRY = 1;
    private final int REQUEST_CODE_VOICE_RECOGNITION = 2;
    private final int REQUEST_CODE_SHOW_ADS = 3;
    private TextView mCountryCodeView;
    /**
     * Country code used to validate and normalize typed numbers; it stays null until
     * updateCountryCode receives a non-empty value.
     */
    private String mSelectedCountryCode;
    private AutoCompleteTextView mSearchInputView;
    private RecyclerView mRecyclerView;
    private ContactSearchAdapter mSearchAdapter;
    /**
     * Backing list shared with ContactSearchAdapter. It holds one ContactModel after a number
     * search, or the NameSearchContactModel items of a name search plus a trailing null while a
     * further page loads. onDestroy sets it to null, so most methods check it before use.
     */
    private ArrayList<ContactModel> mSearchResults;
    /**
     * Last name query sent. It is null after number searches or rejected input, and onLoadMore
     * only runs while it is non-empty.
     */
    private String mSearchQuery;
    /**
     * True for the first page of a name query and false for pages fetched by onLoadMore, so
     * tracking, the ad counter and the rating prompt run once per query.
     */
    private boolean isNewSearch;
    private boolean isVoiceSearchEnabled;
    private RequestController mReqController = null;
    private SearchHistoryProvider mHistoryProvider = null;
    private ProgressDialog mSearchProgressBar = null;
    /**
     * Set while a further page is being requested; both mNameReqListener callbacks clear it so
     * another page can be asked for.
     */
    private boolean mIsMoreLoadRunning;
    /**
     * Set by mNameReqListener when the response offset is above -1, and cleared just before each
     * load-more call so a burst of scroll events sends only one request.
     */
    private boolean mHasMoreDataToLoad = false;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * A page is requested once the last visible position is within this many rows of the item
     * count, e.g. 20 items with position 15 visible gives 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    /**
     * Last name-search page received. onLoadMore passes it to NameSearchRequestStrategy, and
     * searchContactByName resets it to null for a new query.
     */
    private NameSearchResponseList mNameSearchResponseList;
    /**
     * Lets trackNameSearchResult record at most one outcome for each new name query.
     */
    private boolean mIsTrackNameSearchResult;
    /**
     * Assigned in postToFacebookIfPossible; onActivityResult forwards results to it only after
     * that has happened.
     */
    private FacebookProvider mFacebookProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_screen);
        setUpToolBar();

        // The list must exist before setupUIComponent builds ContactSearchAdapter on it.
        mSearchResults = new ArrayList<ContactModel>();
        // The history provider receives the clear-click listener, so deleting a suggestion can
        // reset the input text.
        mHistoryProvider = new SearchHistoryProvider(getApplicationContext(), mOnClearClickListener);
        setupUIComponent();
        // The default country comes from the user profile. This must follow setupUIComponent
        // because updateCountryCode writes to mCountryCodeView.
        updateCountryCode(User.getInstance().getCountryCode());

        mReqController = RequestController.getInstance();

        // The prefill only happens when the "more_auto_search" preference is stored as false; its
        // default is true.
        if (!AppPreferences.getBoolean("more_auto_search", true)) {
            //Get data from Clipboard and set it into the search input.
            updateClipBoardDataToSearchInputText(mSearchInputView);
        }

        // An ACTION_SEARCH query runs first; a "search_string" extra below then replaces the text
        // and searches again.
        checkForVoiceSearch(getIntent());
        Intent intent = getIntent();
        if (intent != null) {
            String searchString = intent.getStringExtra("search_string");
            if (!Utilities.isEmpty(searchString)) {
                mSearchInputView.setText(searchString);
                mSearchInputView.setSelection(searchString.length());
                searchForContact(searchString);
            }
        }

        // The native banner is placed in the header container under the "search-header" slot name.
        AdsProvider.getInstance().showNativeBanner("search-header", (FrameLayout) findViewById(R.id.adViewContainer));
    }

    /**
     * Runs a query delivered with ACTION_SEARCH the same way as spoken input, so spaces inside a
     * spoken number are stripped before searching.
     */
    private void checkForVoiceSearch(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                performSearchOnVoiceInput(query);
            }
        }
    }

    /**
     * Installs the toolbar as the action bar with an up arrow; onOptionsItemSelected finishes the
     * activity when home is pressed.
     */
    private void setUpToolBar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Setup the UI components
     */
    private void setupUIComponent() {
        mCountryCodeView = (TextView) findViewById(R.id.select_country_code_box);
        mCountryCodeView.setOnClickListener(countryClickListener);
        mSearchInputView = (AutoCompleteTextView) findViewById(R.id.search_input_view);
        // With name search turned off, the keyboard is numeric and the hint asks for a number.
        if (!AppPreferences.getBoolean("sp_name_search_enabled", true)) {
            mSearchInputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            mSearchInputView.setHint(R.string.search_text_by_number);
        }
        mSearchInputView.setOnEditorActionListener(mEditorActionListener);
        mSearchInputView.addTextChangedListener(tw);

        //checking if voice search is enabled or not
        PackageManager pm = getPackageManager();
        // Voice search needs an installed activity for ACTION_RECOGNIZE_SPEECH and name search
        // enabled; otherwise the right icon acts as a plain search button.
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        if (activities.size() > 0 && AppPreferences.getBoolean("sp_name_search_enabled", true)) {
            isVoiceSearchEnabled = true;
            mSearchInputView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_btn_speak, 0);
        } else {
            isVoiceSearchEnabled = false;
            mSearchInputView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search_toolbar_icon, 0);
        }

        // The listener reads the right drawable in its constructor, so it must be created after
        // setCompoundDrawablesWithIntrinsicBounds above. A tap on the icon starts speech
        // recognition or runs the typed query, depending on isVoiceSearchEnabled.
        mSearchInputView.setOnTouchListener(new RightDrawableOnTouchListener(mSearchInputView) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                if (isVoiceSearchEnabled) {
                    startVoiceRecognitionActivity();
                } else {
                    onClickSearch(mSearchInputView);
                }
                return true;
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.search_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new ExtendedLinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.phonebook_recyclerview_padding_left), getResources().getDimensionPixelOffset(R.dimen.phonebook_recyclerview_padding_right)));
        mSearchAdapter = new ContactSearchAdapter(this, mSearchResults);
        mRecyclerView.setAdapter(mSearchAdapter);

        mSearchInputView.setAdapter(mHistoryProvider.getAdapter());

        // Requests the next name page when the user scrolls within visibleThreshold rows of the
        // end. Clearing mHasMoreDataToLoad first stops further onScrolled calls from sending
        // duplicates until the response sets the flag again.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                if (mHasMoreDataToLoad
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    mHasMoreDataToLoad = false;
                    onLoadMore();
                }
            }
        });

        // A picked history row is a Cursor; its "search_phone_number" column fills the box and is
        // searched at once, whether it holds a number or a name.
        mSearchInputView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                if (parent == null) {
                    return;
                }

                final Adapter adapter = parent.getAdapter();
                if (adapter == null) {
                    return;
                }

                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor == null) {
                    return;
                }

                // If the cursor cannot move to the tapped row, nothing is searched.
                if (!cursor.moveToPosition(position)) {
                    return;
                }

                final int phoneNumberIndex = cursor.getColumnIndex("search_phone_number");
                final String phoneNumber = cursor.getString(phoneNumberIndex);

                if (!Utilities.isEmpty(phoneNumber)) {
                    mSearchInputView.setText(phoneNumber);
                    mSearchInputView.setSelection(phoneNumber.length());

                    searchForContact(phoneNumber);
                }
            }
        });
    }

    /**
     * The prompt follows the same name-search preference as the hint. The recognized text returns
     * through onActivityResult under REQUEST_CODE_VOICE_RECOGNITION.
     */
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (AppPreferences.getBoolean("sp_name_search_enabled", true)) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_text));
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_text_by_number));
        }
        startActivityForResult(intent, REQUEST_CODE_VOICE_RECOGNITION);
    }

    /**
     * Clipboard text is used only if it passes Validation.isPhoneNumber after formatPhoneNumber.
     * The national part goes into the box and its prefix picks the country; if no country matches
     * the prefix, the previous country stays selected.
     */
    private void updateClipBoardDataToSearchInputText(AutoCompleteTextView _autoCompleteTextView) {
        String clipboardNumber = Utilities.getDataFromClipBoard(getApplicationContext());
        if (!Utilities.isEmpty(clipboardNumber)) {
            clipboardNumber = Utilities.formatPhoneNumber(clipboardNumber);
            if (Validation.isPhoneNumber(clipboardNumber)) {
                String phoneNumberWithoutCountryCode = Utilities.getNumberWithoutCountryCode(clipboardNumber);
                _autoCompleteTextView.setText(phoneNumberWithoutCountryCode);
                _autoCompleteTextView.setSelection(phoneNumberWithoutCountryCode.length());
                int countryCode = Utilities.getCountryCodeFromPhoneNumber(clipboardNumber);
                CountryModel countryModel = CountryLoader.getCountryCodeByPrefix(countryCode);
                if (countryModel != null) {
                    updateCountryCode(countryModel.getCountryCode());
                }
            }
        }
    }

    /**
     * Fetches the next page of the current name query. The null appended to mSearchResults is a
     * placeholder row at the end of the list while the request runs, and it disappears when
     * updateSearchAdapterForNames clears the list. Clearing isNewSearch and
     * mIsTrackNameSearchResult keeps this page from being tracked or counted again.
     */
    private void onLoadMore() {
        // Without a network, mHasMoreDataToLoad stays false because the caller already cleared it,
        // so scrolling does not retry until a new search.
        if (!Utilities.isNetworkAvailable()) {
            Utilities.showToast(getResources().getString(R.string.no_network_available_text));
            return;
        }
        if (!Utilities.isEmpty(mSearchQuery) && !mIsMoreLoadRunning) {
            mIsMoreLoadRunning = true;
            mSearchResults.add(null);
            mSearchAdapter.notifyItemInserted(mSearchResults.size() - 1);
            isNewSearch = false;
            mIsTrackNameSearchResult = false;
            // Unlike the first page, this page is not sent through mReqController; it goes through
            // NameSearchRequestStrategy together with the previous response.
            RequestParam requestParam = new RequestParam(new RequestParam.Builder(mSearchQuery, RequestParam.REQUEST_NAME_SEARCH_PB_NWK_FULL, mNameReqListener));
            new NameSearchRequestStrategy(requestParam, true)
                    .requestDataOnNetwork(mNameSearchResponseList);
        }
    }

    /**
     * Searching contact from the search box
     */
    private boolean onClickSearch(View view) {
        // Runs the current text through searchForContact; neither caller uses the false that is
        // returned.
        AutoCompleteTextView text = ((AutoCompleteTextView) view);
        searchForContact(text.getEditableText().toString());
        return false;
    }

    private void searchForContact(String phoneNumberOrName) {
        // Routes the query after emptying the list. Text passing isValidDigits is a number search,
        // and anything else is a name search. For example, "Al" is rejected as shorter than three
        // characters, and "Alex" reaches searchContactByName only if the phone book has been
        // uploaded and isValidNameSearch accepts it.
        if (!Utilities.isEmpty(phoneNumberOrName) && mSearchResults != null) {
            mSearchResults.clear();
            notifyDataSetChanged();
            if (Validation.isValidDigits(phoneNumberOrName)) {
                // Number searches clear mSearchQuery, so onLoadMore does nothing afterwards.
                mSearchQuery = null;
                // Search By Number
                if (Validation.isPhoneNumber(phoneNumberOrName)) {
                    searchContactByNumber(phoneNumberOrName);
                } else {
                    // Digits that isPhoneNumber rejects show the empty message through
                    // updateSearchAdapter(null) without any request.
                    updateSearchAdapter(null);
                }
            } else {
                // Name search requires an uploaded phone book; when online, the user is told this
                // and offered the upload.
                if (Utilities.isPhoneBookUploaded()) {
                    if (phoneNumberOrName.length() >= 3) {
                        if (Validation.isValidNameSearch(phoneNumberOrName)) {
                            searchContactByName(phoneNumberOrName);
                        } else {
                            mSearchQuery = null;
                            Utilities.showToast(getResources().getString(R.string.err_search_valid_char_required));
                        }
                    } else {
                        mSearchQuery = null;
                        Utilities.showToast(getResources().getString(R.string.err_search_min_char_required));
                    }
                } else {
                    mSearchQuery = null;
                    if (Utilities.isNetworkAvailable()) {
                        // Show message to Upload Phone book
                        Utilities.showToast(getResources().getString(R.string.name_search_notify_upload_phonebook), Toast.LENGTH_LONG);
                        UploadHelper.showUploadPhonebookOnSearch(getFragmentManager());
                    } else {
                        Utilities.showToast(getResources().getString(R.string.no_network_available_text));
                    }
                }
            }
        } else {
            // Clear the List
            if (mSearchResults != null) {
                // Empty input clears the results and hides the empty message instead of showing
                // it.
                mSearchResults.clear();
                notifyDataSetChanged();
                updateEmptyMessage(false);
                mSearchQuery = null;
            }
        }
    }

    private void searchContactByNumber(String phoneNumber) {
        // A number that fails isValidNumber for the selected country shows the empty message
        // without a request. A valid number is saved to history as typed, then normalized with the
        // country code before the notification and the request use it.
        if (Utilities.isValidNumber(phoneNumber, mSelectedCountryCode)) {
            showSearchProgress(R.string.progress_bar_searching);
            updateEmptyMessage(false);
            mHistoryProvider.saveToHistory(phoneNumber);
            phoneNumber = Utilities.getNormalizedNumber(phoneNumber, mSelectedCountryCode);
            mSearchProgressNotification.setPhoneNo(phoneNumber);
            mSearchProgressNotification.showNotification();
            // Sent through mReqController; mReqListener receives a single ContactModel or an
            // error.
            RequestParam requestParam = new RequestParam(new RequestParam.Builder(phoneNumber, RequestParam.REQUEST_DETAIL_PB_DB_NWK, mReqListener));
            mReqController.request(requestParam);
        } else {
            // Clear the List
            if (mSearchResults != null) {
                mSearchResults.clear();
                notifyDataSetChanged();
                updateEmptyMessage(true);
            }
        }
    }

    /**
     * Counts name searches in preferences; resetNameSearchCountForAds removes the key when
     * REQUEST_CODE_SHOW_ADS returns RESULT_OK.
     */
    private void updateNameSearchCountForAds() {
        int nameSearchCount = AppPreferences.getInt("sp_name_search_count_ads");
        AppPreferences.putInt("sp_name_search_count_ads", ++nameSearchCount);
    }

    private void resetNameSearchCountForAds() {
        AppPreferences.removeKey("sp_name_search_count_ads");
    }

    private boolean canShowAd() {
        return false;
    }

    public void startVideoAd() {

    }

    /**
     * Starts the first page of a name query. State from the previous query, the last page and the
     * more-data flag, is reset, and isNewSearch and mIsTrackNameSearchResult are set so the first
     * response is tracked once. History stores the query text.
     */
    private void searchContactByName(String searchText) {
        if (!Utilities.isNetworkAvailable()) {
            Utilities.showToast(getResources().getString(R.string.no_network_available_text));
            return;
        }
        mSearchQuery = searchText;
        showSearchProgress(R.string.progress_bar_searching);
        updateEmptyMessage(false);
        mHistoryProvider.saveToHistory(mSearchQuery);
        mNameSearchResponseList = null;
        mHasMoreDataToLoad = false;
        mIsTrackNameSearchResult = true;
        isNewSearch = true;
        RequestParam requestParam = new RequestParam(new RequestParam.Builder(mSearchQuery, RequestParam.REQUEST_NAME_SEARCH_PB_NWK, mNameReqListener));
        mReqController.request(requestParam);
    }


    /**
     * Clear button on a history row. The row's tag holds its text, which is deleted from history;
     * writing the adapter's current query back into the box, or "" when there is none, refilters
     * the suggestions without the deleted row.
     */
    private View.OnClickListener mOnClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                SearchHistoryProvider.HistoryCursorAdapter adapter = (SearchHistoryProvider.HistoryCursorAdapter) mHistoryProvider.getAdapter();

                String clickedText = (String) v.getTag();

                //Delete Item from search history DB
                mHistoryProvider.deleteFromHistory(clickedText);

                String matchedText = adapter.getQuery();
                if (matchedText == null) {
                    matchedText = "";
                }

                mSearchInputView.setText(matchedText);
                mSearchInputView.setSelection(matchedText.length());
            }
        }
    };

    /**
     * One notification object is reused for every number search; searchContactByNumber shows it
     * and both mReqListener callbacks cancel it.
     */
    private SearchProgressNotification mSearchProgressNotification = new SearchProgressNotification();

    /**
     * Receives number-search results. Dialog and notification work is posted to the UI thread,
     * while updateSearchAdapter runs on the calling thread and posts its own view updates.
     */
    private RequestListener<ContactModel> mReqListener = new RequestListener<ContactModel>() {

        @Override
        public void onRequestComplete(Object data) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissSearchProgress();
                    mSearchProgressNotification.cancelNotification();
                    // The byte is the post type handed to SocialPostMechanism.sendFBPost: number
                    // searches pass 3 and name searches pass 6.
                    postToFacebookIfPossible((byte) 3);
                }
            });
            updateSearchAdapter(data);
        }

        @Override
        public void onResponseError(final Object error) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissSearchProgress();
                    mSearchProgressNotification.cancelNotification();
                    // Only an AppServiceError that wraps an AuthFailureError gets a message; every
                    // error then clears the list and shows the empty message.
                    if (error != null && error instanceof AppServiceError) {
                        Throwable cause = ((AppServiceError) error).getCause();
                        if (cause instanceof AuthFailureError) {
                            Utilities.showToast(getString(R.string.auth_failure_msg));
                        }
                    }
                }
            });
            updateSearchAdapter(null);
            // Any failed number search is recorded as not found under "actions_search".
            trackSearchResult(false, "actions_search");
        }
    };

    private RequestListener<NameSearchResponseList> mNameReqListener = new RequestListener<NameSearchResponseList>() {

        // Handles each name-search page. An offset above -1 in the response means another page
        // exists, e.g. offset 20 sets mHasMoreDataToLoad and -1 clears it. Only for the first page
        // of a query is the result tracked and the ad counter raised.
        @Override
        public void onRequestComplete(Object data) {
            mNameSearchResponseList = (NameSearchResponseList) data;
            if (mNameSearchResponseList.getOffset() > -1) {
                mHasMoreDataToLoad = true;
            } else {
                mHasMoreDataToLoad = false;
            }
            if (isNewSearch) {
                trackNameSearchResult(true);
                updateNameSearchCountForAds();
                if (canShowAd() && Utilities.isNetworkAvailable() && Connectivity.isConnectedFast()) {
                    startVideoAd();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSearchProgress();
                    postToFacebookIfPossible((byte) 6);
                }
            });
            // The results are copied from the response map's values(), so they appear in whatever
            // order that map yields.
            ArrayList<NameSearchContactModel> tempList = new ArrayList<>(mNameSearchResponseList.getContactResultsHashMap().values());
            // This is cleared before the adapter update because checkRecyclerViewForloadMore,
            // called from there, may start the next page, and onLoadMore refuses while it is set.
            mIsMoreLoadRunning = false;
            updateSearchAdapterForNames(tempList);
        }

        @Override
        public void onResponseError(final Object error) {
            // Any error ends paging for this query.
            mHasMoreDataToLoad = false;
            mIsMoreLoadRunning = false;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissSearchProgress();
                }
            });
            // A 406 or 429 status in the wrapped ServerError shows the name-search limit message
            // and records a "Limit Exceeded" event.
            if (error instanceof AppServiceError && ((AppServiceError) error).getCause() instanceof ServerError) {
                ServerError serverError = (ServerError) ((AppServiceError) error).getCause();
                NetworkResponse networkResponse = serverError.networkResponse;
                if (networkResponse.statusCode == 406 || networkResponse.statusCode == 429) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Utilities.showToastAtCenter(getResources().getString(R.string.err_name_search_limit_exceed));
                        }
                    });
                    Utilities.recordEvent("search_events", "Limit Exceeded", "true");
                }
            } else if (error != null && error instanceof AppServiceError) {
                Throwable cause = ((AppServiceError) error).getCause();
                if (cause instanceof AuthFailureError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showToastAtCenter(getResources().getString(R.string.auth_failure_msg));
                        }
                    });
                }
            } else {
                // Only errors that are not an AppServiceError count as a not-found result, and
                // only for the first page of a query.
                if (isNewSearch) {
                    trackNameSearchResult(false);
                }
            }
            // Clears the list and shows the empty message, which also removes earlier results when
            // a further page fails.
            updateSearchAdapterForNames(null);
        }
    };

    /**
     * Posts directly when posting is enabled and a write session is open. Otherwise, if the device
     * is online and a session is connected, it offers the permission dialog, which
     * canShowFBPermissionDialog rate-limits.
     */
    private void postToFacebookIfPossible(byte reactionType) {
        mFacebookProvider = FacebookProvider.getInstance(this);
        if (Utilities.isFbPostEnabled()) {
            if (mFacebookProvider.isSessionOpened(BaseCommunity.SessionStateType.STATE_WRITE)) {
                SocialPostMechanism socialMgr = new SocialPostMechanism(SearchScreen.this);
                socialMgr.sendFBPost(reactionType);
            } else if (Utilities.isNetworkAvailable() &&
                    mFacebookProvider.isSessionConnected()) {
                showFBPermissionDialog(reactionType);
            }
        } else {
            if (Utilities.isNetworkAvailable() &&
                    mFacebookProvider.isSessionConnected()) {
                showFBPermissionDialog(reactionType);
            }
        }
    }

    /**
     * Records at most one outcome per query: searchContactByName sets the flag, and it is cleared
     * here or by onLoadMore.
     */
    private void trackNameSearchResult(boolean isResultFound) {
        if (mIsTrackNameSearchResult) {
            trackSearchResult(isResultFound, "actions_name_search");
            mIsTrackNameSearchResult = false;
        }
    }

    /**
     * Toggles the empty-result text on the UI thread; if findViewById returns null, nothing
     * changes.
     */
    private void updateEmptyMessage(final boolean isEmpty) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView noData = (TextView) findViewById(R.id.search_result_empty);
                if (noData != null) {
                    if (isEmpty) {
                        noData.setVisibility(View.VISIBLE);
                    } else {
                        noData.setVisibility(View.GONE);
                    }
                }

            }
        });


    }

    /**
     * Shows a number-search result: a ContactModel replaces the list, while null empties it and
     * shows the empty message. Only contacts that are not in the phone book are tracked; they
     * count as found when a name is available, and a found name also counts toward the rating
     * prompt.
     */
    private void updateSearchAdapter(Object data) {
        if (data != null) {
            ContactModel contactModel = (ContactModel) data;
            if (contactModel != null) {
                if (mSearchResults != null) {
                    updateEmptyMessage(false);
                    if (mSearchResults != null) {
                        mSearchResults.clear();
                        mSearchResults.add(contactModel);
                    }
                    notifyDataSetChanged();

                    if (!contactModel.isPhoneBookContact()) {
                        if (contactModel.isNameAvailable()) {
                            trackSearchResult(true, "actions_search");
                            RateHolaaApp mRateHolaaApp = new RateHolaaApp(SearchScreen.this);
                            if (mRateHolaaApp.chackAndUpdateSearchCount()) {
                                mRateHolaaApp.showRateHolaaDialog();
                            }
                        } else {
                            trackSearchResult(false, "actions_search");
                        }
                    }
                }
            }
        } else {
            // Clear the List
            if (mSearchResults != null) {
                mSearchResults.clear();
                notifyDataSetChanged();
                updateEmptyMessage(true);
            }
        }
    }

    /**
     * Replaces the list with the contacts of a name response, which also removes the load-more
     * placeholder; null shows the empty message. An empty non-null page leaves the list empty and
     * the message hidden, because searchContactByName already hid it.
     */
    private void updateSearchAdapterForNames(ArrayList<NameSearchContactModel> mSearchResultsTemp) {
        if (mSearchResultsTemp != null && mSearchResults != null) {
            // clear list
            mSearchResults.clear();

            for (NameSearchContactModel contactModel : mSearchResultsTemp) {
                if (contactModel != null) {
                    updateEmptyMessage(false);
                    if (mSearchResults != null) {
                        mSearchResults.add(contactModel);
                    }
                    notifyDataSetChanged();
                }
            }
            // If the page does not fill the screen, the next page is requested here, since no
            // scroll will trigger it.
            checkRecyclerViewForloadMore();
            // The rating check runs only for the first page of a query.
            if (isNewSearch) {
                RateHolaaApp mRateHolaaApp = new RateHolaaApp(SearchScreen.this);
                if (mRateHolaaApp.chackAndUpdateSearchCount()) {
                    mRateHolaaApp.showRateHolaaDialog();
                }
            }
        } else {
            // Clear the List
            if (mSearchResults != null) {
                mSearchResults.clear();
                notifyDataSetChanged();
                updateEmptyMessage(true);
            }
        }
    }

    private void checkRecyclerViewForloadMore() {
        // delay this before check if more data is loading up
        // because search list might not loaded yet
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (!mHasMoreDataToLoad) {
            return;
        }
        if (!isFinishing() && mSearchAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    if (mHasMoreDataToLoad
                            && lastVisibleItem == (totalItemCount - 1)) {
                        mHasMoreDataToLoad = false;
                        onLoadMore();
                    }
                }
            });
        }
    }

    private void trackSearchResult(boolean isResultFound, String action) {
        // Records a "search_events" event for the action, with the result written as "true" or
        // "false".
        Utilities.recordEvent("search_events", action, "" + isResultFound);
    }

    /**
     * Posts the adapter refresh to the UI thread and skips it when the activity is finishing or
     * onDestroy has nulled the adapter.
     */
    private void notifyDataSetChanged() {
        if (!isFinishing() && mSearchAdapter != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSearchAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the dialog here means dismissSearchProgress later finds it null when a late
        // response arrives.
        if (mSearchProgressBar != null && mSearchProgressBar.isShowing()) {
            mSearchProgressBar.dismiss();
            mSearchProgressBar = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases views and listeners. Callbacks that can still arrive afterwards check
        // mSearchResults and mSearchAdapter for null before using them.
        super.onDestroy();
        mCountryCodeView = null;
        mSelectedCountryCode = null;
        mSearchAdapter = null;
        mRecyclerView = null;
        if (mSearchResults != null) {
            mSearchResults.clear();
        }
        mSearchResults = null;
        mHistoryProvider = null;
        mSearchInputView.setOnEditorActionListener(null);
        mSearchInputView.removeTextChangedListener(tw);
        mSearchInputView.clearComposingText();
        mSearchInputView = null;
        mReqListener = null;
    }


    /**
     * When search button is clicked in keyboard
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL also covers the Enter key, so both the keyboard's search action and Enter
            // run the query.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                    || (actionId == EditorInfo.IME_NULL)) {
                onClickSearch(v);
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private View.OnClickListener countryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the country list and passes the current code as "country_code"; the choice
            // comes back through onActivityResult under REQUEST_CODE_SELECT_COUNTRY.
            if (v.getId() == R.id.select_country_code_box) {
                Intent intent = IntentFactory.getCountryListScreenIntent(SearchScreen.this);
                //available country code
                if (mSelectedCountryCode != null) {
                    intent.putExtra("country_code", mSelectedCountryCode);
                }
                startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTRY);
            }
        }
    };


    /**
     * Empty codes are ignored. A code is stored even when CountryLoader knows no country for it,
     * and in that case the shown prefix stays unchanged. For example, a country whose prefix is 44
     * shows "+44".
     */
    private void updateCountryCode(String countryCode) {
        if (!Utilities.isEmpty(countryCode)) {
            mSelectedCountryCode = countryCode;
            CountryModel country = CountryLoader.getCountryNameAndPrefix(countryCode);
            if (country != null) {
                String countryPrefix = "+" + country.getCountryPrefix();
                mCountryCodeView.setText(countryPrefix);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_COUNTRY
                && resultCode == Activity.RESULT_OK) {
            String countryCode = data
                    .getStringExtra("country_code");
            if (countryCode != null) {
                // A new country at once re-runs the typed text as a number search, without the
                // routing in searchForContact.
                updateCountryCode(countryCode);

                String phoneNumber = mSearchInputView.getText().toString();
                if (!Utilities.isEmpty(phoneNumber)) {
                    searchContactByNumber(phoneNumber);
                }
            }
        } else if (requestCode == REQUEST_CODE_VOICE_RECOGNITION && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                // Only the first entry of the recognizer's result list is searched.
                String searchedQuery = matches.get(0);
                performSearchOnVoiceInput(searchedQuery);
            }
        } else if (requestCode == REQUEST_CODE_SHOW_ADS && resultCode == Activity.RESULT_OK) {
            resetNameSearchCountForAds();
        }
        // Every result, whatever its request code, is also handed to the Facebook provider once
        // postToFacebookIfPossible has created it.
        if (mFacebookProvider != null) {
            mFacebookProvider.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Detects taps on the right compound drawable of a TextView and passes them to
     * onDrawableTouch. The drawable is read once in the constructor, so later icon changes are not
     * seen.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

        /**
         * Extra pixels of tolerance around the drawable's hit area.
         */
        private int fuzz = 10;
        Drawable drawable;

        public RightDrawableOnTouchListener(TextView view) {
            Drawable[] allCompoundDrawables = view.getCompoundDrawables();
            if (allCompoundDrawables != null && allCompoundDrawables.length == 4) {
                drawable = allCompoundDrawables[2];
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
                int x, y;
                x = (int) event.getX();
                y = (int) event.getY();
                Rect bounds = drawable.getBounds();

                // The hit area runs horizontally from the view width minus the drawable width
                // minus fuzz up to the width plus fuzz, and vertically over the padded height
                // widened by fuzz. For example, a 600 px wide view with a 48 px icon accepts x
                // from 542 to 610. Other touches return false, so normal editing goes on.
                if (x >= (v.getWidth() - bounds.width() - fuzz) && x <= (v.getWidth() + fuzz)
                        && y >= (v.getPaddingTop() - fuzz)
                        && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {
                    return onDrawableTouch(event);
                }
            }
            return false;
        }

        public abstract boolean onDrawableTouch(final MotionEvent event);
    }

    /**
     * Empty input clears the results. The country code box stays visible only while the text is
     * empty or passes isValidDigits, because name searches do not use it.
     */
    private TextWatcher tw = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if (Utilities.isEmpty(s.toString().trim())) {
                //Remove all previous data
                if (mSearchResults != null) {
                    mSearchResults.clear();
                    notifyDataSetChanged();
                    updateEmptyMessage(false);
                    mSearchQuery = null;
                }
                mCountryCodeView.setVisibility(View.VISIBLE);
            } else if (Validation.isValidDigits(s.toString())) {
                mCountryCodeView.setVisibility(View.VISIBLE);
            } else {
                mCountryCodeView.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }
    };

    /**
     * Spoken numbers may arrive with spaces, such as "555 123 4567". Spaces are removed only when
     * the joined text passes isPhoneNumber, so names keep their spaces.
     */
    private void performSearchOnVoiceInput(String searchQuery) {
        if (Validation.isPhoneNumber(searchQuery.replaceAll(" ", ""))) {
            searchQuery = searchQuery.replaceAll(" ", "");
        }

        mSearchInputView.setText(searchQuery);
        mSearchInputView.setSelection(searchQuery.length());
        searchForContact(searchQuery);
    }

    /**
     * Replaces any open dialog with a new one that cannot be cancelled; a listener closes it
     * through dismissSearchProgress when a response arrives.
     */
    private void showSearchProgress(int msgResId) {
        if (!isFinishing()) {
            dismissSearchProgress();
            mSearchProgressBar = new ProgressDialog(this);
            mSearchProgressBar.setIndeterminate(true);
            mSearchProgressBar.setCancelable(false);
            mSearchProgressBar.setMessage(getString(msgResId));
            mSearchProgressBar.show();
        }
    }

    private void dismissSearchProgress() {
        if (!isFinishing()) {

            if (mSearchProgressBar != null && mSearchProgressBar.isShowing()) {
                mSearchProgressBar.dismiss();
                mSearchProgressBar = null;
            }

            // The keyboard is hidden only when there are results to look at.
            if (mSearchResults != null && mSearchResults.size() > 0) {
                InputMethodManager imm = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchInputView.getWindowToken(), 0);
            }
        }
    }


    /**
     * Positive button of the permission dialog. It stores "more_post_hellow" as true when posting
     * is off, then opens a write session and posts the kept type once a non-empty token arrives.
     * If a write session is already open, nothing is posted here.
     */
    private class FBPostPermissionListener implements DialogInterface.OnClickListener {
        byte mPostType;

        FBPostPermissionListener(byte postType) {
            mPostType = postType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!Utilities.isFbPostEnabled()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("more_post_hellow", true);
                editor.commit();
            }

            if (mFacebookProvider != null && !mFacebookProvider.isSessionOpened(BaseCommunity.SessionStateType.STATE_WRITE)) {
                BaseCommunity.AccessTokenListener listener = new BaseCommunity.AccessTokenListener() {
                    @Override
                    public void onLoadComplete(String s) {
                        if (!Utilities.isEmpty(s)) {

                            SocialPostMechanism socialMgr = new SocialPostMechanism(SearchScreen.this);
                            socialMgr.sendFBPost(mPostType);
                        }
                    }

                    @Override
                    public void onLoadError() {

                    }
                };
                mFacebookProvider.openCommunitySession(listener, BaseCommunity.SessionStateType.STATE_WRITE);
            }
        }
    }


    /**
     * Only an Allow button is set, so cancelling does nothing. The time of showing is stored so
     * canShowFBPermissionDialog can space out later prompts.
     */
    private void showFBPermissionDialog(byte postType) {
        if (canShowFBPermissionDialog()) {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.fb_post_permission_dialog_title);
                builder.setMessage(R.string.fb_post_permission_msg);
                builder.setPositiveButton(R.string.allow, new FBPostPermissionListener(postType));
                if (!isFinishing()) {
                    builder.show();
                    AppPreferences.putLong("last_fb_post_permission_dialog", System.currentTimeMillis());
                }
            }
        }
    }

    // The permission dialog is shown at most once every 12 hours
    private boolean canShowFBPermissionDialog() {
        // 43200000 ms is 12 × 60 × 60 × 1000, measured from the time saved in
        // showFBPermissionDialog.
        long differenceInDialogShow = System.currentTimeMillis() - AppPreferences.getLong("last_fb_post_permission_dialog");
        return differenceInDialogShow >= 43200000L;
    }
}
