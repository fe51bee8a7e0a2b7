/*
 * Holds the views of one call-log row, looked up once by id, plus a ViewData whose AvatarHolder
 * groups the image avatar, delete icon and text avatar that the adapter switches between.
 */
package com.norlenia.ui.calllog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.common.ViewData;

public class CallLogAdapterViewHolder extends RecyclerView.ViewHolder {

	public final ImageView mCallTypeView;
	public final TextView mNameView;
	public final TextView mNumberView;
	public final TextView mCountView;
	public final TextView mTimeStampView;
	/**
	 * Looked up from timeLayout, the same id the adapter gives its popup click listener.
	 */
	public final View mSecondaryActionView;
	public LinearLayout primaryView;
	public FrameLayout mAvatarRootLayout;

	public String phoneNumber;
	/**
	 * One ViewData per holder; the adapter tags clickable views with it and rewrites its fields on
	 * every bind.
	 */
	public ViewData mViewData;

	public CallLogAdapterViewHolder(View itemView) {
		super(itemView);

		mCallTypeView = (ImageView) itemView.findViewById(R.id.call_type_icon);
		mNameView = (TextView) itemView.findViewById(R.id.contact_name);
		mNumberView = (TextView) itemView.findViewById(R.id.phone_number);
		mCountView = (TextView) itemView.findViewById(R.id.call_count);
		mTimeStampView = (TextView) itemView.findViewById(R.id.call_timestamp);
		mSecondaryActionView = itemView.findViewById(R.id.timeLayout);
		primaryView = (LinearLayout) itemView.findViewById(R.id.name_layout);
		mViewData = new ViewData();
		mAvatarRootLayout = (FrameLayout) itemView.findViewById(R.id.contact_avatar_layout); 
		mViewData.mAvatarHolder = new AvatarHolder();
		mViewData.mAvatarHolder.mAvatarView = (ImageView) itemView.findViewById(R.id.contact_avatar);
		mViewData.mAvatarHolder.mDeleteView = (ImageView)itemView.findViewById(R.id.contact_delete);
		mViewData.mAvatarHolder.mDefaultAvatarTextView = 
				(RoundedTextView)itemView.findViewById(R.id.default_avatar_textview);
		

	}
}
