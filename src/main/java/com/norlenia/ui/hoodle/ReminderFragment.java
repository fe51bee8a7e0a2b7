/*
 * Shows one tab of reminders as a list backed directly by a list held in RemindersCardView's
 * static map, picked by the "TYPE_KEY" argument. Local "refreshreminderlist" broadcasts keep it
 * current: change type 1 appends a newly added reminder to the added tab, and type 2 only redraws.
 * A long press offers deletion, which removes the item from the shared list, deletes it from
 * storage, cancels its alarm and broadcasts type 2 so that other views showing the same data
 * refresh. The receiver and the DetailController name listener are registered in onViewCreated and
 * released in onDestroyView.
 */
package com.norlenia.ui.hoodle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.android.receivers.HoodleReminderAlarmService;
import com.norlenia.model.RecommendationModel;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.ui.detail.DetailController;

import java.util.Collections;
import java.util.List;

public class ReminderFragment extends ListFragment
{
	private ReminderAdapter mAdapter = null;
	private NameReceivedListener mNameReceivedListener = null;
	private List<RecommendationModel> mRecList = null;
	private BroadcastReceiver mReminderAddedListener = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if(action != null)
			{
				if(action.equals("com.norlenia.action.refreshreminderlist"))
				{
					// -1 is the default when the extra is missing; it matches neither branch
					// below, so such a broadcast changes nothing.
					final int changeType = intent.getIntExtra("reminder_change_type", -1);
					Activity activity = getActivity();
					// Broadcasts that arrive after the fragment is detached, or while its activity
					// is finishing, are dropped.
					if(activity != null && !activity.isFinishing())
					{
						activity.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if(changeType == 1)
								{
									// Type 1 comes from ReminderScreen.reloadCustomRemindersList,
									// which puts the saved model in as a serializable extra.
									RecommendationModel recModel = (RecommendationModel) intent.getSerializableExtra("new_reminder_key");
									updateReminderList(recModel);
								}
								else if(changeType == 2)
								{
									// Type 2 carries no data: notifyReminderRemoved sends it only
									// after the item is already gone from the shared list, so a
									// redraw is enough.
									if(mAdapter != null)
										mAdapter.notifyDataSetChanged();
								}

							}
						});
					}
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.reminders_fragment, viewGroup, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mNameReceivedListener = new NameReceivedListener();
		DetailController.getInstance().addListener(mNameReceivedListener);
		// getRecommendationList also keeps the same list in mRecList, so later removals and
		// additions act on the map's list itself.
		List<RecommendationModel> recommList = getRecommendationList();
		mAdapter = new ReminderAdapter(recommList, getActivity(), true, false);
		getListView().setItemsCanFocus(true);
		getListView().setAdapter(mAdapter);
		getListView().setLongClickable(true);
		getListView().setDrawingCacheEnabled(false);

		IntentFilter intentFilter = new IntentFilter("com.norlenia.action.refreshreminderlist");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReminderAddedListener, intentFilter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The dialog's first entry (which == 0) deletes the item; the row position is captured
		// when the long press happens.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				CustomDialogFragment dialog = CustomDialogFragment.newInstance();
				dialog.setItemsId(R.array.reminder_item_delete);
				dialog.setListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == 0)
						{
							removeReminderItem(position);
						}
					}
				});
				dialog.show(getActivity().getFragmentManager(), "delete_reminder");
				return true;
			}

		});
		super.onActivityCreated(savedInstanceState);
	}

	private void removeReminderItem(int position)
	{
		// Removes from the in-memory list, deletes from storage, cancels the scheduled alarm, then
		// redraws and broadcasts. Because mRecList is the list inside
		// RemindersCardView.mRecommendationList, the card view sees the removal when it rebuilds
		// on the broadcast, without reloading storage.
		RecommendationModel recModel = mRecList.remove(position);
		new RecommendationDaoImpl().delete(recModel);
		new HoodleReminderAlarmService().cancelNotification(recModel);
		mAdapter.notifyDataSetChanged();
		notifyReminderRemoved();
	}

	/**
	 * This fragment's own receiver also gets this broadcast and redraws a second time.
	 */
	private void notifyReminderRemoved()
	{
		Intent intent = new Intent("com.norlenia.action.refreshreminderlist");
		intent.putExtra("reminder_change_type", 2);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The adapter's onDestroy runs on every pause, not only when the fragment is destroyed.
		if(mAdapter != null)
		{
			mAdapter.onDestroy();
		}
	}

	private void onContactNameRecived()
	{
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	private List<RecommendationModel> getRecommendationList()
	{
		int type = getReminderType();
		// Without arguments the type is 0 (suggested). If the card view has not filled the map,
		// get returns null and mRecList stays null, which updateReminderList checks.
		mRecList = RemindersCardView.mRecommendationList.get(type);
		return mRecList;
	}

	private void updateReminderList(RecommendationModel recModel)
	{
		if(recModel != null && mAdapter != null && mRecList != null)
		{
			//only update when Added reminder list
			int recType = getReminderType();
			// Only the added tab (type 1) takes new reminders. The list is then re-sorted by time
			// of day, so a 09:30 reminder lands between 08:00 and 12:15.
			if(recType == 1)
			{
				mRecList.add(recModel);
				Collections.sort(mRecList, new RemindersCardView.RecTimeComparator());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private int getReminderType()
	{
		Bundle bundle = getArguments();
		return bundle != null ? bundle.getInt("TYPE_KEY") : 0;
	}

	@Override
	public void onDestroyView()
	{
		// Undoes both registrations made in onViewCreated, so a recreated view registers again
		// without doubling up.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReminderAddedListener);
		DetailController.getInstance().removeListener(mNameReceivedListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReminderAddedListener);
	}

	public class NameReceivedListener implements DetailController.ContactNameListener
	{

		@Override
		public void onNameLoaded()
		{
			// The name callback only posts an adapter refresh through App's runOnUiThread and does
			// not touch the adapter directly.
			Runnable uiTask = new Runnable()
			{
				@Override
				public void run()
				{
					onContactNameRecived();
				}
			};
			App.getInstance().runOnUiThread(uiTask);

		}
	}

}
