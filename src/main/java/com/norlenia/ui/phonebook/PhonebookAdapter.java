/*
 * Binds phone contact rows from a cursor into a RecyclerView list and indexes them by first letter
 * for fast scrolling. swapCursor is the entry point: it closes the previous cursor, rebuilds the
 * letter index from the new one, refreshes the list and toggles the empty view. onBindViewHolder
 * reads the name, number and photo id at each position and fills the holder's ViewData. It shows a
 * letter header on the first row of each section, found through getPositionForSection. Tapping a
 * row either returns the contact to the hosting PhonebookScreen as a picker result or opens a
 * contact card, and tapping the secondary icon opens a popup menu.
 */
package com.norlenia.ui.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import com.norlenia.R;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.model.ContactModel;
import com.norlenia.ui.common.ListPopupView;
import com.norlenia.ui.common.ViewData;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.util.LinkedHashSet;

public class PhonebookAdapter extends RecyclerView.Adapter<PhonebookAdapterViewHolder> implements SectionIndexer {
    private Context mContext = null;
    private Cursor mCursor;
    private boolean mIsPickerAction = false;
    /**
     * One listener serves every row. The row's ViewData comes from the clicked view's tag, which
     * findAndCacheViews sets, so no position lookup is needed at click time.
     */
    private final View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.secondary_action_icon) {
                launchPopupListMenu(view);
            } else {
                Intent intent = null;
                // In picker mode the contact goes back as the activity result, and setResultData
                // also finishes the screen. The result is delivered only when the context is a
                // PhonebookScreen.
                if (mIsPickerAction) {
                    ViewData viewData = (ViewData) view.getTag();
                    intent = new Intent();
                    intent.putExtra("isPhoneBookContact", viewData.mIsPhoneContact);
                    intent.putExtra("name", viewData.mContactName);
                    intent.putExtra("number", viewData.getPhoneNumber());
                    if (mContext != null && (mContext instanceof PhonebookScreen)) {
                        ((PhonebookScreen) mContext).setResultData(Activity.RESULT_OK, intent);
                    }
                } else {
                    ViewData viewData = (ViewData) view.getTag();
                    if (mContext != null) {
                        intent = IntentFactory.getContactCardIntent(mContext);
                        intent.putExtra("name", viewData.mContactName);
                        intent.putExtra("isPhoneBookContact", viewData.mIsPhoneContact);
                        intent.putExtra("number", viewData.getPhoneNumber());
                        // The caller extra is added only when the card is opened from
                        // PhonebookScreen, and it carries that activity's class name.
                        if (mContext instanceof PhonebookScreen) {
                            intent.putExtra("caller", mContext.getClass().getName());
                        }
                        // The interstitial request is made before startActivity opens the contact
                        // card.
                        AdsProvider.getInstance().showInterstitialAds("profile-interstitial");
                        mContext.startActivity(intent);
                    }
                }
            }
        }

    };
    private final View mEmptyView;
    /**
     * Built from the current cursor by initAlphaBetIndexerFromCursor. It is null while there is no
     * cursor, and getSections and both position lookups check for that.
     */
    private AlphabetIndexer mAlphabetIndexer;
    /**
     * Holds the section letters in order of first appearance in the cursor; for example, the names
     * Alice, Anna and Bob give AB. onBindViewHolder looks up a row's letter here to get its
     * section index.
     */
    private String mAlphabet;

    /**
     * emptyView must be non-null, because swapCursor sets its visibility on every call.
     */
    public PhonebookAdapter(Context context, boolean isPickerAction, View emptyView) {
        mContext = context;
        mIsPickerAction = isPickerAction;
        mEmptyView = emptyView;
    }

    /**
     * Releases the old indexer through onChanged and onInvalidated. It then scans the cursor once
     * to collect the distinct upper-cased first letters of the non-empty display names.
     */
    private void initAlphaBetIndexerFromCursor() {
        if (null != mAlphabetIndexer) {
            mAlphabetIndexer.onChanged();
            mAlphabetIndexer.onInvalidated();
        }
        mAlphabetIndexer = null;
        // need to build a list of sections
        if (mCursor != null) {
            StringBuilder wholeIndex = new StringBuilder();
            java.util.Set<Character> uniqueSections = new LinkedHashSet<Character>();
            // The scan walks from the cursor's current position to the end. moveToFirst afterwards
            // puts the cursor back on its first row, and on an empty cursor it simply returns
            // false.
            while (mCursor.moveToNext()) { // use string comparison, ensure that the strings all are upper case
                String name = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                if (!Utilities.isEmpty(name)) {
                    String sectionIndex = name.substring(0, 1).toUpperCase();
                    Character section = sectionIndex.charAt(0);
                    // add returns false for a letter already seen, so each letter is appended only
                    // once.
                    if (uniqueSections.add(section)) {
                        wholeIndex.append(section.charValue());
                    }
                }
            }
            mCursor.moveToFirst();
            mAlphabet = wholeIndex.toString();
            // AlphabetIndexer searches the cursor for section starts. The positions it reports
            // therefore match rows only when the cursor is sorted by display name in the same
            // letter order as mAlphabet.
            mAlphabetIndexer = new AlphabetIndexer(mCursor, mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME), mAlphabet);
        }
    }

    @Override
    public PhonebookAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for any parent that is not a RecyclerView. Otherwise it inflates a row and
        // wires its click targets once, at creation, so binding only updates content.
        if (parent instanceof RecyclerView) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.norlenia.R.layout.searched_contact_list_item, parent, false);
            PhonebookAdapterViewHolder holder = new PhonebookAdapterViewHolder(view);
            findAndCacheViews(holder);
            return holder;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the row's phone number, so two rows with the same number get the
        // same id.
        mCursor.moveToPosition(position);
        int phoneNumberIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        String phoneNumber = mCursor.getString(phoneNumberIdx);
        return phoneNumber.hashCode();
    }

    @Override
    public int getItemCount() {
        if (mCursor == null) {
            return 0;
        }
        return mCursor.getCount();
    }

    /**
     * The adapter owns the cursor it is given and closes the previous one here. Passing null, as
     * onDestroy does, closes the current cursor and leaves an empty list with the empty view
     * shown.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mCursor = cursor;
        initAlphaBetIndexerFromCursor();
        notifyDataSetChanged();
        mEmptyView.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * In picker mode the secondary icon is hidden and gets no listener, so the popup menu can be
     * opened only outside picker mode. Both tags point at the holder's single ViewData, which
     * onBindViewHolder refills on every bind.
     */
    private void findAndCacheViews(PhonebookAdapterViewHolder holder) {
        holder.itemView.findViewById(R.id.primary_action_view).setOnClickListener(mActionListener);
        View view = holder.itemView.findViewById(R.id.secondary_action_icon);
        if (!mIsPickerAction) {
            view.setOnClickListener(mActionListener);
            view.setTag(holder.mViewData);
        } else {
            view.setVisibility(View.GONE);
        }
        holder.itemView.setTag(holder.mViewData);
    }

    @Override
    public void onBindViewHolder(PhonebookAdapterViewHolder holder, int position) {
        mCursor.moveToPosition(position);
        int nameIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        String name = mCursor.getString(nameIdx);
        int phoneNumberIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        String phoneNumber = mCursor.getString(phoneNumberIdx);
        int photoRefIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
        long photoId = mCursor.getLong(photoRefIdx);
        holder.mNameView.setText(name);
        holder.mNumberView.setText(phoneNumber);
        holder.mViewData.mContactName = name;
        holder.mViewData.setPhoneNumber(phoneNumber);
        // Every row comes from the phonebook cursor, so this flag is always true here.
        holder.mViewData.mIsPhoneContact = true;
        holder.mViewData.mPhotoId = photoId;

        ContactModel model = new ContactModel.Builder()
                .setContactName(name)
                .setPhonenumber(phoneNumber)
                .setIsPhoneBookContact(true)
                .build();
        // mIsAvatarSet records whether a thumbnail was set. PhonebookScreen later requests
        // thumbnails for the visible rows where it is false.
        holder.mViewData.mIsAvatarSet = DetailController.getInstance().setThumbnailForPhonebook(holder.mViewData.mAvatarHolder, model, photoId, false);

        //Inserting grey bar with alphabet for faster scrolling
        if (!Utilities.isEmpty(name)) {
            String currentNameAlphabet = name.substring(0, 1).toUpperCase();
            // A header shows only on the first row of a letter's section. Example: with mAlphabet
            // AB, Alice at 0, Anna at 1 and Bob at 2, Bob's letter has index 1 and
            // getPositionForSection(1) is 2. Row 2 therefore gets header B, while row 1 gets no
            // header.
            int headerPositionInAlphabetIndex = mAlphabet.indexOf(currentNameAlphabet);
            if (headerPositionInAlphabetIndex != -1 && position == getPositionForSection(headerPositionInAlphabetIndex)) {
                holder.mItemHeader.setVisibility(View.VISIBLE);
                holder.mItemHeader.setText(currentNameAlphabet);
                holder.mItemHeaderDivider.setVisibility(View.VISIBLE);
            } else {
                // The header is hidden explicitly because a recycled holder may still show a
                // header from its previous row.
                holder.mItemHeader.setVisibility(View.GONE);
                holder.mItemHeaderDivider.setVisibility(View.GONE);
            }
        } else {
            holder.mItemHeader.setVisibility(View.GONE);
            holder.mItemHeaderDivider.setVisibility(View.GONE);
        }
    }

    private void launchPopupListMenu(View view) {
        ListPopupView listPopup = new ListPopupView(mContext);
        listPopup.showPopup(view);
    }

    @Override
    public Object[] getSections() {
        if (null != mAlphabetIndexer) {
            return mAlphabetIndexer.getSections();
        } else {
            return null;
        }
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // If the indexer lookup fails for any reason, the method falls back to position 0, the top
        // of the list.
        if (null != mAlphabetIndexer) {
            try {
                return mAlphabetIndexer.getPositionForSection(sectionIndex);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return 0;
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (null != mAlphabetIndexer) {
            try {
                return mAlphabetIndexer.getSectionForPosition(position);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When the lookup fails, the method returns the last section index instead, for
            // example 2 for sections ABC, or 0 when there are no sections.
            if (mAlphabetIndexer.getSections().length > 0) {
                return mAlphabetIndexer.getSections().length - 1;
            } else {
                return 0;
            }
        }
        return 0;
    }
}
