/*
 * Holds the child views of one search result row: the name and number text plus the avatar pair
 * kept in the AvatarHolder of the base type. createFrom looks them up by id in an inflated row, so
 * callers can cache them and skip the search on each bind.
 */
package com.norlenia.ui.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.ui.common.RoundedTextView;
import com.norlenia.ui.common.ViewData;

public final class SearchItemViews extends ViewData  {
	public TextView mNameView;
	public TextView mNumberView;
	
	public SearchItemViews(TextView nameView, TextView numberView,ImageView contactAvatarView,RoundedTextView defaultAvatarTextView) {
		mAvatarHolder                   = new AvatarHolder();
		mAvatarHolder.mAvatarView       = contactAvatarView;
		mAvatarHolder.mDefaultAvatarTextView =defaultAvatarTextView;	
		mNameView                       = nameView;
		mNumberView                     = numberView;
	}
	

	public static SearchItemViews createFrom(View view) {

		// findViewById returns null for an id absent from the row, and each cast throws if its id
		// names a view of another type.
		TextView    name                  = (TextView) view.findViewById(R.id.contact_name);
		TextView    phoneNumber           = (TextView) view.findViewById(R.id.phone_number);
		ImageView   contactAvatarView     = (ImageView) view.findViewById(R.id.contact_avatar);
		RoundedTextView    defaultAvatarTextView       = (RoundedTextView) view.findViewById(R.id.default_avatar_textview);
		return new SearchItemViews(name,phoneNumber,contactAvatarView,defaultAvatarTextView);
	}



}
