/*
 * Shows a modal action menu anchored to a contact row view whose tag holds a ViewData. showPopup
 * first refreshes the row's blocked flag from DetailController, then updatePopupData picks one of
 * four string arrays and a dp width from the phonebook and blocked flags. showListPopupWindow then
 * builds a ListPopupWindow over those texts. On a tap, the row position is mapped to a
 * PopupActionListener action index and the popup closes. mPopupTexts and mContentWidth are written
 * by updatePopupData and read by the adapter and by the position mapping, so updatePopupData must
 * run before the window is built.
 */
package com.norlenia.ui.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

/**
 * Show list popup menu
 */

public class ListPopupView {
    /**
     * Widths are in dp and converted to pixels when the popup is shown; the two blocked-state
     * arrays get the wider menu.
     */
    private final int IN_BLOCK_WIDTH = 205;
    private final int NOT_BLOCK_WIDTH = 180;
    private Context mContext;
    private String[] mPopupTexts;
    private int mContentWidth;

    public ListPopupView(Context context) {
        mContext = context;
    }

    /**
     * Method to show popup
     */
    public void showPopup(View anchorView) {
        // The anchor's tag must be a ViewData, or this cast throws ClassCastException.
        ViewData parentView = (ViewData) anchorView.getTag();
        // The fresh blocked state is written back onto the ViewData, so PopupActionListener later
        // reads this same value when choosing between block and unblock.
        parentView.mIsBlocked = DetailController.getInstance().isContactBlocked(parentView.getPhoneNumber());
        updatePopupData(parentView.mIsPhoneContact, parentView.mIsBlocked);
        showListPopupWindow(anchorView);
    }

    private void showListPopupWindow(final View actionView) {
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(mContext);

        final ListPopupWindow listPopup = new ListPopupWindow(mContext);
        listPopup.setAdapter(adapter);
        listPopup.setModal(true);
        listPopup.setContentWidth(Utilities.getPixelFromDP(mContentWidth));
        listPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopup.setAnchorView(actionView);

        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        float height = typedValue.getDimension(App.getInstance().getApplicationContext().getResources().getDisplayMetrics());
        // The cast binds before the negation, so the height is truncated first; a 48.7 px row
        // gives -48 * 15 / 16 = -45 px, which lifts the popup to cover most of the anchor row.
        listPopup.setVerticalOffset(-(int) height * 15 / 16);
        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                // A new listener is made for each tap, and getClickedItemIndex turns the row
                // position into the action constant it dispatches on.
                new PopupActionListener(mContext).onItemClick(view, getClickedItemIndex(position), actionView);
                listPopup.dismiss();
            }
        });
        // Keeps the popup's placement independent of the soft keyboard.
        listPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        listPopup.show();
    }

    /**
     * Update text based on user type
     *
     * @param isPhoneBook - true if user in device phonebook
     * @param isBlock     true if user is blocked
     */
    private void updatePopupData(boolean isPhoneBook, boolean isBlock) {
        int arrayId;
        if (!isPhoneBook) {
            if (isBlock) {
                arrayId = R.array.popup_list_text_in_block_not_phonebook;
                mContentWidth = IN_BLOCK_WIDTH;
            } else {
                arrayId = R.array.popup_list_text_not_block_not_phonebook;
                mContentWidth = NOT_BLOCK_WIDTH;
            }
        } else {
            if (isBlock) {
                mContentWidth = IN_BLOCK_WIDTH;
                arrayId = R.array.popup_list_text_in_block_in_phonebook;
            } else {
                mContentWidth = NOT_BLOCK_WIDTH;
                arrayId = R.array.popup_list_text_not_block_in_phonebook;
            }
        }
        // The chosen array becomes the menu items, so the order of items in each array must match
        // the action indexes.
        mPopupTexts = mContext.getResources().getStringArray(arrayId);
    }

    private class ArrayAdapterWithIcon extends ArrayAdapter<String> {

        public ArrayAdapterWithIcon(Context context) {
            // The adapter takes mPopupTexts when it is constructed, which is why the texts are
            // loaded before the adapter is made.
            super(context, android.R.layout.select_dialog_item, mPopupTexts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setTextSize(16);
            textView.setTextColor(mContext.getResources().getColor(R.color.phone_number));
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Changes the height on the row's existing layout params to 48 dp rather than
            // replacing them.
            params.height = Utilities.getPixelFromDP(48);
            view.setBackgroundResource(R.drawable.settings_list_item_selector);
            return view;
        }

    }

    /**
     * Row 2 keeps index 2 (add contact) only if its text is the add-contact string; otherwise it
     * becomes the block index 3. Any other row whose text matches the share title becomes index 5,
     * and all remaining rows keep their position. For example, row 3 labelled with the share title
     * maps to 5, and row 2 with another label maps to 3. Row 2 is never mapped to share.
     */
    private int getClickedItemIndex(int position) {
        if (position == 2) {
            if (!mPopupTexts[position].equalsIgnoreCase(mContext.getString(R.string.popup_list_add_contact))) {
                position = PopupActionListener.POPUP_BLOCK_CONTACT_INDEX;
            }
        } else {
            if (mPopupTexts[position].equalsIgnoreCase(mContext.getString(R.string.settings_more_share_title))) {
                position = PopupActionListener.POPUP_SHARE_CONTACT_INDEX;
            }
        }
        return position;
    }

    /**
     * Interface for define popup list item click listener
     */
    public interface ListMenuClickListener {
        /**
         * position is one of the PopupActionListener index constants, and actionView is the anchor
         * whose tag carries the row's ViewData.
         */
        void onItemClick(View view, int position, View actionView);
    }

}
