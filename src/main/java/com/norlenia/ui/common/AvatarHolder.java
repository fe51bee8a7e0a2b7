package com.norlenia.ui.common;

import android.widget.ImageView;

/**
 * The avatar views of one row and the number they show. DetailController swaps between the photo
 * and the initials view and, when a downloaded avatar arrives, finds the holder by mPhonNumber.
 * Any view may be null where the row has no such view.
 */
public class AvatarHolder {

	public ImageView mAvatarView;
	public ImageView mDeleteView;
	public RoundedTextView mDefaultAvatarTextView;
	public String mPhonNumber;
}
