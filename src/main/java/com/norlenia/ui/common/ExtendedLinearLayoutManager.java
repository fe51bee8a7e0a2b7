package com.norlenia.ui.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager for the app's lists.
 */
public class ExtendedLinearLayoutManager extends LinearLayoutManager {

	public ExtendedLinearLayoutManager(Context context) {
		super(context);
	}
}
