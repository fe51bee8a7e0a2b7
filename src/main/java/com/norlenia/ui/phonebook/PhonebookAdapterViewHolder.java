/*
 * Holds the views of one phonebook row plus one ViewData per holder, which carries the bound
 * contact's name, number, photo id and avatar views. PhonebookAdapter fills this ViewData on each
 * bind and uses it as the row's view tag. Click handling and avatar requests then read the contact
 * from it.
 */
package com.norlenia.ui.phonebook;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.common.ViewData;

public class PhonebookAdapterViewHolder extends RecyclerView.ViewHolder {
    public final TextView mItemHeader;
    public final View mItemHeaderDivider;
    public final TextView mNameView;
    public final TextView mNumberView;
    public ViewData mViewData;

    public PhonebookAdapterViewHolder(final View rooView) {
        super(rooView);
        mItemHeader = (TextView) rooView.findViewById(R.id.itemHeader);
        mItemHeaderDivider = rooView.findViewById(R.id.itemHeaderDivider);
        mNameView = (TextView) rooView.findViewById(R.id.contact_name);
        mNumberView = (TextView) rooView.findViewById(R.id.phone_number);
        mViewData = new ViewData();
        mViewData.mAvatarHolder = new AvatarHolder();
        mViewData.mAvatarHolder.mAvatarView = (ImageView) rooView.findViewById(R.id.contact_avatar);
        mViewData.mAvatarHolder.mDefaultAvatarTextView = (RoundedTextView) rooView.findViewById(R.id.default_avatar_textview);
    }
}
