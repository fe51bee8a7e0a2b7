/*
 * ViewHolder for the history list header. It looks up the header layout, the label and the delete
 * button once, so the adapter can attach its delete listener to the button and show or hide the
 * whole header.
 */
package com.norlenia.ui.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.R;

public class SearchHistoryAdapterHeaderView extends RecyclerView.ViewHolder {

	TextView txtHeaderLabel;
    RelativeLayout searchHistoryHeaderLayout;
	ImageView deleteButton;
	

	public SearchHistoryAdapterHeaderView(View headerView) {
		super(headerView);
        searchHistoryHeaderLayout = (RelativeLayout) headerView.findViewById(R.id.search_histry_header_layout);
		txtHeaderLabel = (TextView) headerView.findViewById(R.id.search_history_label);
		deleteButton = (ImageView) headerView.findViewById(R.id.search_history_delete_button);

	}

    public RelativeLayout getSearchHistoryHeaderLayout() {
        return searchHistoryHeaderLayout;
    }
}
