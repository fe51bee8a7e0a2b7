/*
 * Holds one block-list row's name and number text views, plus a ViewData that carries the row's
 * phone number, contact name, flags and avatar views. The adapter fills the ViewData on each bind,
 * and the same object is the view tag that click handling reads.
 */
package com.norlenia.ui.block;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.common.ViewData;

public class BlockListAdapterViewHolder extends RecyclerView.ViewHolder {
    public final TextView mNameView;
    public final TextView mNumberView;
    public ViewData mViewData;

    public BlockListAdapterViewHolder(View view) {
        super(view);
        mNameView = (TextView) view.findViewById(R.id.contact_name);
        mNumberView = (TextView) view.findViewById(R.id.phone_number);

        mViewData = new ViewData();

        mViewData.mAvatarHolder = new AvatarHolder();
        mViewData.mAvatarHolder.mAvatarView =
                (ImageView) view.findViewById(R.id.contact_avatar);
        mViewData.mAvatarHolder.mDefaultAvatarTextView
                = (RoundedTextView) view.findViewById(R.id.default_avatar_textview);
    }
}
