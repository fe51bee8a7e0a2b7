/*
 * Shows a home-screen card that previews at most two reminders and links to the full
 * ReminderScreen. When the layout is attached, it loads added and suggested reminders from storage
 * into the static mRecommendationList map (key 1 added, key 0 suggested), sorts each by time of
 * day, and builds a merged preview from them. ReminderScreen and ReminderFragment read and change
 * those same lists. Every local "refreshreminderlist" broadcast makes the card rebuild its preview
 * from the map without touching storage. The receiver is registered on the first preview build and
 * unregistered in onCardDestroy.
 */
package com.norlenia.ui.hoodle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.RecommendationModel;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RemindersCardView extends BaseCardView
{

	/**
	 * Shared across the process. fetchRemindersLists clears and refills it with new list objects,
	 * so lists fetched from it earlier are no longer the ones in the map.
	 */
	public static final HashMap<Integer, List<RecommendationModel>> mRecommendationList = new HashMap<Integer, List<RecommendationModel>>(2);

	private View mViewContainer;

	private ListView reminderListView;

	private LinearLayout seeAllRemindersLayout;

	private LinearLayout addRemindersLayout;

	private TextView blankLayout;

	private List<RecommendationModel> mMergedList = null;

	private ReminderAdapter mAdapter;

	private RecAddedListener mRecAddedListener = null;

	public RemindersCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RemindersCardView(Context context)
	{
		super(context);
	}

	@Override
	protected void attacheLayoutToCardContainer()
	{
		mViewContainer = attacheLayout(R.layout.reminders_card_view_layout);
		reminderListView = (ListView) mViewContainer.findViewById(R.id.reminder_listview);

		seeAllRemindersLayout = (LinearLayout) mViewContainer.findViewById(R.id.see_all_reminder_layout);
		blankLayout = (TextView) mViewContainer.findViewById(R.id.hoodle_blank_text);

		// Both the "see all" row and the add row open ReminderScreen. NEW_TASK is added because
		// the activity is started from the view's context rather than from an activity.
		seeAllRemindersLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent alReminderIntent = new Intent(getContext(), ReminderScreen.class);
				alReminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(alReminderIntent);
			}
		});
		addRemindersLayout = (LinearLayout) mViewContainer.findViewById(R.id.add_reminder_layout);
		addRemindersLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent alReminderIntent = new Intent(getContext(), ReminderScreen.class);
				alReminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(alReminderIntent);
			}
		});
		// The merged list exists before prepareMergedReminderList runs, so that method clears it
		// instead of taking its null branch, and the adapter is then built over this same list
		// object.
		mMergedList = new ArrayList<RecommendationModel>();
		fetchRemindersLists();
		prepareMergedReminderList();
		addNameListener();
		mAdapter = new ReminderAdapter(mMergedList, mContext, false, false);
		reminderListView.setAdapter(mAdapter);
		updateAddOrShowAllReminderView(mMergedList.isEmpty());
	}

	private void fetchRemindersLists()
	{
		mRecommendationList.clear();
		List<RecommendationModel> addedList = new RecommendationDaoImpl().fetchReminders(true);
		// RecTimeComparator orders by hour and minute only, so the date does not affect position.
		Collections.sort(addedList, new RecTimeComparator());// sort by time
		mRecommendationList.put(1, addedList);

		List<RecommendationModel> suggestedList = new RecommendationDaoImpl().fetchReminders(false);
		Collections.sort(suggestedList, new RecTimeComparator());
		mRecommendationList.put(0, suggestedList);

	}

	/**
	 * Fills up to two slots in priority order: enabled added reminders, then enabled suggested
	 * ones, then any remaining added ones, then any remaining suggested ones. For example, added
	 * [A off, B on] with suggested [C on, D] gives [B, C], and added [A off] with no suggestions
	 * gives [A].
	 */
	private void prepareMergedReminderList()
	{
		if(mMergedList != null)
		{
			// Clearing in place keeps the list object the adapter was built with.
			mMergedList.clear();
		}
		else
		{
			mMergedList = new ArrayList<RecommendationModel>();
			mAdapter = new ReminderAdapter(mMergedList, mContext, false, false);
			reminderListView.setAdapter(mAdapter);
		}
		// Relies on fetchRemindersLists having filled both keys; a missing key makes the size
		// checks below fail.
		List<RecommendationModel> addedList = mRecommendationList.get(1);
		for(int i = 0; i < addedList.size() && mMergedList.size() < 2; i++)
		{
			if(addedList.get(i).isEnabled())
				mMergedList.add(addedList.get(i));
		}
		List<RecommendationModel> suggestedList = mRecommendationList.get(0);
		for(int i = 0; i < suggestedList.size() && mMergedList.size() < 2; i++)
		{
			if(suggestedList.get(i).isEnabled())
				mMergedList.add(suggestedList.get(i));
		}

		//2Nd Phase if list is not fulfilled
		for(int i = 0; mMergedList.size() < 2 && addedList.size() > i; i++)
		{
			RecommendationModel rec = addedList.get(i);
			// contains compares with equals, so a reminder already picked in the first passes is
			// not added twice.
			if(!mMergedList.contains(rec))
				mMergedList.add(rec);
		}
		for(int i = 0; mMergedList.size() < 2 && suggestedList.size() > i; i++)
		{
			RecommendationModel rec = suggestedList.get(i);
			if(!mMergedList.contains(rec))
				mMergedList.add(rec);
		}
		updateAddOrShowAllReminderView(mMergedList.isEmpty());

		//Register
		if(mRecAddedListener == null)
		{
			mRecAddedListener = new RecAddedListener();
			IntentFilter recIntentFilter = new IntentFilter("com.norlenia.action.refreshreminderlist");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mRecAddedListener, recIntentFilter);
		}

	}

	private void updateAddOrShowAllReminderView(boolean isBlank)
	{
		// The add-reminder row is left visible in both states; only the list, the "see all" row
		// and this separator switch.
		View line = findViewById(R.id.see_reminder_separator);
		if(isBlank)
		{
			blankLayout.setVisibility(View.VISIBLE);
			reminderListView.setVisibility(View.GONE);
			seeAllRemindersLayout.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		else
		{
			blankLayout.setVisibility(View.GONE);
			reminderListView.setVisibility(View.VISIBLE);
			seeAllRemindersLayout.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onContactNameRecived()
	{
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onHoodleRangeChanged(HoodleDataModel hoodleDataModel)
	{
		// do nothing
	}

	@Override
	protected void onCardDestroy()
	{
		if(mAdapter != null)
		{
			mAdapter.onDestroy();

		}
		if(mRecAddedListener != null)
		{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRecAddedListener);
		}
	}

	@Override
	protected void setActionListener(BaseCardView.BaseCardViewActionListener listener)
	{
		mActionListener = listener;
	}

	@Override
	protected String getActionName()
	{
		return "Reminders";
	}

	@Override
	protected byte getHoodleType()
	{
		return HoodleFactory.HOODLE_TYPE_REMINDERS;
	}

	@Override
	protected String getHoodleShareText()
	{
		return null;
	}

	public class RecAddedListener extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if(action != null)
			{
				if(action.equals("com.norlenia.action.refreshreminderlist"))
				{
					Runnable uiTask = new Runnable()
					{
						@Override
						public void run()
						{
							// Rebuilds from the shared map as ReminderFragment left it, for either
							// change type, without refetching storage. The redraw after it works
							// because the merged list was refilled in place.
							prepareMergedReminderList();
							mAdapter.notifyDataSetChanged();
						}
					};
					App.getInstance().runOnUiThread(uiTask);
				}
			}
		}

	}

	/**
	 * Orders reminders by time of day taken from getCallTime in the default time zone, ignoring
	 * date and seconds. A call time of 23:10 yesterday scores 83400 and 08:00 today scores 28800,
	 * so 08:00 sorts first, while 08:00:59 and 08:00:01 compare equal.
	 */
	public static class RecTimeComparator implements Comparator<RecommendationModel>
	{
		/**
		 * One Calendar per comparator, reset for each side on every compare, so each comparison
		 * changes the comparator's state.
		 */
		private Calendar cl = Calendar.getInstance();

		@Override
		public int compare(RecommendationModel lhs, RecommendationModel rhs)
		{
			cl.setTimeInMillis(lhs.getCallTime());
			int lDuration = cl.get(Calendar.HOUR_OF_DAY) * 3600 + cl.get(Calendar.MINUTE) * 60;

			cl.setTimeInMillis(rhs.getCallTime());
			int rduration = cl.get(Calendar.HOUR_OF_DAY) * 3600 + cl.get(Calendar.MINUTE) * 60;

			if(lDuration < rduration)
				return -1;
			else if(lDuration == rduration)
				return 0;
			else
				return 1;
		}
	}
}
