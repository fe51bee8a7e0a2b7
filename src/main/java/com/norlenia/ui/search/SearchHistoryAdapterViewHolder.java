/*
 * ViewHolder for one history row. It finds the number and date text views and the clickable
 * primaryView, which carries the adapter's listeners and the model tag. displayView writes a
 * SearchHistoryModel's phone number and formatted date into the row.
 */
package com.norlenia.ui.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.R;

/**
 * ViewHolder class for SearchHistoryModel.
 */
public class SearchHistoryAdapterViewHolder extends RecyclerView.ViewHolder {
	private final TextView mSearchString;
	private final TextView mDateView;
	
	public final LinearLayout primaryView;
	public String phoneNumber;

	public SearchHistoryAdapterViewHolder(View view) {
		super(view);
		mSearchString = (TextView) view.findViewById(R.id.search_item_string);
		mDateView = (TextView) view.findViewById(R.id.search_item_date);
		primaryView = (LinearLayout)itemView.findViewById(R.id.search_history_main_view);
	}

	/**
	 * A null model leaves the row as it was, while a null number or date is shown as empty text,
	 * so a reused row never keeps stale text.
	 */
	public void displayView(SearchHistoryModel SearchHistoryModel,
			Context context) {
		if (SearchHistoryModel == null) {
			return;
		}
		if (SearchHistoryModel.getPhoneNumber() != null) {
			mSearchString
					.setText(SearchHistoryModel.getPhoneNumber());
		} else {
			mSearchString.setText("");
		}

        if (SearchHistoryModel.getDateValue() != null) {
            mDateView.setText(SearchHistoryModel.getDateValue());
        } else {
            mDateView.setText("");
        }

	}

}
