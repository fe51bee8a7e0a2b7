/*
 * Holds the views of one reminder row and keeps at most one row's secondary action panel open at a
 * time. createFrom looks up the four child views and records each holder in a static list shared
 * by every reminder list in the process. showSecondaryView hides the panel of every other recorded
 * holder before showing its own, so opening a row in one list also closes an open row in another.
 */
package com.norlenia.ui.hoodle;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.model.RecommendationModel;
import com.norlenia.ui.common.ViewData;

import java.util.ArrayList;

public final class ReminderItemViews extends ViewData
{
	public TextView mNameView;

	public TextView mReminderTimeView;

	public Switch mReminderSwitchView;

	public LinearLayout mSecondaryView;

	public boolean isDaysLayoutAdded;

	/**
	 * Static, and in this class only appended to in createFrom, so it holds every holder created
	 * so far, including those of other lists.
	 */
	public static ArrayList<ReminderItemViews> mViewList = new ArrayList<ReminderItemViews>();

	public RecommendationModel mRecModel;

	public ReminderItemViews(TextView nameView, TextView timeView, Switch onOffView, LinearLayout secondaryView)
	{
		mNameView = nameView;
		mReminderTimeView = timeView;
		mReminderSwitchView = onOffView;
		mSecondaryView = secondaryView;
	}

	public static ReminderItemViews createFrom(View convertView)
	{
		TextView nameView = (TextView) convertView.findViewById(R.id.reminder_contact_name);
		TextView timeView = (TextView) convertView.findViewById(R.id.reminder_time);
		Switch switchView = (Switch) convertView.findViewById(R.id.reminder_on_off_btn);
		LinearLayout secondayView = (LinearLayout) convertView.findViewById(R.id.secondary_action_view);
		ReminderItemViews itemViews = new ReminderItemViews(nameView, timeView, switchView, secondayView);
		mViewList.add(itemViews);
		return itemViews;
	}

	public boolean isSecondaryViewVisible()
	{
		return (mSecondaryView.getVisibility() == View.VISIBLE);
	}

	public void hideSecondaryView()
	{
		if(isSecondaryViewVisible())
		{
			mSecondaryView.setVisibility(View.GONE);
		}
	}

	private void hideOthersView()
	{
		for(ReminderItemViews itemView : mViewList)
		{
			if(itemView != this)
			{
				itemView.hideSecondaryView();
			}
		}
	}

	/**
	 * If the panel is already visible nothing changes, so this never collapses the row.
	 */
	public void showSecondaryView()
	{
		if(!isSecondaryViewVisible())
		{
			hideOthersView();
			mSecondaryView.setVisibility(View.VISIBLE);
		}
	}
}
