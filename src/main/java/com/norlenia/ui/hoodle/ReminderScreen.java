/*
 * Hosts the full reminders screen: a toolbar and a ViewPager whose pages are ReminderFragment
 * instances. The menu entry opens a choice between typing a number and picking a phonebook
 * contact. Both routes end in AddReminderDialogFragment, and a confirmed reminder is saved, given
 * an alarm, and announced by a local "refreshreminderlist" broadcast with change type 1, so the
 * open list and the home card pick it up. The pager adapter reads RemindersCardView's static lists
 * when it is built, so a suggested tab appears only if those lists were loaded and the suggested
 * one is non-empty.
 */
package com.norlenia.ui.hoodle;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.norlenia.R;
import com.norlenia.android.receivers.HoodleReminderAlarmService;
import com.norlenia.model.ContactModel;
import com.norlenia.model.RecommendationModel;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.utils.IntentFactory;

import java.util.List;

public class ReminderScreen extends BaseActivity
{
	private ViewPager mContentPager = null;

	private PagerTabStrip mPagerTabStrip = null;

	private PagerSectionsAdapter mSectionsPagerAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoodle_allreminder_layout);
		setUpToolBar();
		prepareReminderPager();
	}

	private void setUpToolBar()
	{
		Toolbar homeToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(homeToolbar);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns the toolbar's bar here because setSupportActionBar was
		// called just above.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu resource and item id are shared with the block list; here action_block_contact
		// is the entry that starts adding a reminder.
		getMenuInflater().inflate(R.menu.settings_block_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if(id == R.id.action_block_contact)
		{
			launchAddReminderOptionDialog();
			return true;
		}
		else if(id == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void launchAddReminderOptionDialog()
	{
		CustomDialogFragment addReminderOptionDialog = CustomDialogFragment.newInstance();
		addReminderOptionDialog.setItemsId(R.array.add_to_block_list_items);
		addReminderOptionDialog.setListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Indexes 0 and 1 follow the order of R.array.add_to_block_list_items; any other
				// index does nothing.
				switch(which)
				{
					case 0:
						// User wants to enter his number, ask for it first
						AddReminderByNumberDialog dialog1 = new AddReminderByNumberDialog();

						dialog1.addListener(new AddCustomReminderByNumberListener()
						{
							@Override
							public void onPhoneNumberAdded(String number)
							{
								// Synchronous phonebook lookup. With no match, the reminder gets
								// an empty name and is marked as not a phonebook contact.
								ContactModel contact = PhonebookQueryHandler.newInstanceSync().searchContact(number);
								String userName = "";
								boolean isMobileContact = false;
								if(contact != null)
								{
									userName = contact.getDisplayName();
									isMobileContact = true;
								}
								showAddCustomReminderDialog(number, userName, isMobileContact);
							}
						});
						dialog1.show(getFragmentManager(), "new_dialog");
						break;

					case 1:
						// Pick a contact from the phonebook
						Intent pickerIntent = IntentFactory.getPhonebookScreenIntent(ReminderScreen.this);
						pickerIntent.putExtra("isPickerAction", true);
						// Request code 1 is matched in onActivityResult, which reads "name",
						// "number" and "isPhoneBookContact" extras from the result.
						startActivityForResult(pickerIntent, 1);
						break;
				}
			}
		});
		addReminderOptionDialog.show(getFragmentManager(), "dialog");
	}

	private void showAddCustomReminderDialog(String number, String userName, boolean isPhoneBookContact)
	{
		AddReminderDialogFragment dialog = AddReminderDialogFragment.newInstance(number, userName, isPhoneBookContact);
		dialog.setListener(new AddCustomReminderListener()
		{

			@Override
			public void onReminderAdded(RecommendationModel recommendationModel)
			{
				// Saved with its alarm, as ReminderAdapter saves a changed reminder.
				new RecommendationDaoImpl().edit(recommendationModel);
				new HoodleReminderAlarmService().registerNotification(recommendationModel);
				// The broadcast carries the model itself, so listeners can insert it without
				// reloading storage.
				reloadCustomRemindersList(recommendationModel);
			}
		});
		dialog.show(getFragmentManager(), "new_dialog");
	}

	private void reloadCustomRemindersList(RecommendationModel recommendationModel)
	{
		// Notify that list has been changed to refresh the UI
		Intent intent = new Intent("com.norlenia.action.refreshreminderlist");
		intent.putExtra("new_reminder_key", recommendationModel);
		intent.putExtra("reminder_change_type", 1);
		// Sent through the application context. ReminderFragment inserts the model into the added
		// tab's list, and RemindersCardView rebuilds its preview.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 1 and 2 are handled the same way, and both need RESULT_OK; cancelled
		// results and other codes are ignored.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{

			boolean isMobileContact = data.getBooleanExtra("isPhoneBookContact", false);
			String userName = data.getStringExtra("name");
			String number = data.getStringExtra("number");

			showAddCustomReminderDialog(number, userName, isMobileContact);

		}
		else if(requestCode == 2 && resultCode == RESULT_OK)
		{
			boolean isMobileContact = data.getBooleanExtra("isPhoneBookContact", false);
			String userName = data.getStringExtra("name");
			String number = data.getStringExtra("number");
			showAddCustomReminderDialog(number, userName, isMobileContact);
		}
	}

	private void prepareReminderPager()
	{
		mContentPager = (ViewPager) findViewById(R.id.reminders_pager);
		mPagerTabStrip = (PagerTabStrip) findViewById(R.id.reminder_pager_header);
		mPagerTabStrip.setDrawFullUnderline(false);
		mPagerTabStrip.setTabIndicatorColorResource(R.color.listItemPressedColor);
		mPagerTabStrip.setNonPrimaryAlpha(0.5f);
		mPagerTabStrip.setTextSpacing(25);
		mPagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mSectionsPagerAdapter = new PagerSectionsAdapter(getSupportFragmentManager());
		mContentPager.setAdapter(mSectionsPagerAdapter);

	}

	/**
	 * Looks only at key 0, the suggested list; a missing entry or an empty list means no suggested
	 * tab.
	 */
	private boolean isRecommendationsAvailable()
	{
		if(RemindersCardView.mRecommendationList != null)
		{
			List<RecommendationModel> rec = RemindersCardView.mRecommendationList.get(0);
			if(rec != null)
				return !rec.isEmpty();
		}
		return false;
	}

	public interface AddCustomReminderByNumberListener
	{
		void onPhoneNumberAdded(String number);
	}

	public interface AddCustomReminderListener
	{
		void onReminderAdded(RecommendationModel recommendationModel);
	}

	public class PagerSectionsAdapter extends FragmentStatePagerAdapter implements ViewPagerTabProvider
	{
		/**
		 * Decided once in the constructor, 2 when suggestions exist and otherwise 1, and never
		 * recomputed.
		 */
		private int TOTAL_TAB_COUNT = 1;

		public PagerSectionsAdapter(FragmentManager fm)
		{
			super(fm);
			if(isRecommendationsAvailable())
			{
				TOTAL_TAB_COUNT = 2;
			}
		}

		@Override
		public Fragment getItem(int position)
		{
			ReminderFragment fragment = new ReminderFragment();
			Bundle bundle = new Bundle();
			// With a single tab the only page shows added reminders (type 1). With two tabs,
			// position 0 is suggested and position 1 is added, matching getTabTitle.
			int type = (getCount() == 1) ? 1 : position;
			bundle.putInt("TYPE_KEY", type);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount()
		{
			return TOTAL_TAB_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return getTabTitle(position);
		}

		@Override
		public String getTitle(int position)
		{
			return getTabTitle(position).toString();
		}

		private CharSequence getTabTitle(int position)
		{
			String title = null;
			// Positions other than 0 or 1 in two-tab mode leave the title null.
			if(getCount() == 1)
			{
				title = getString(R.string.hoodle_reminder_added);
			}
			else
			{
				switch(position)
				{
					case 0:
						title = getString(R.string.hoodle_reminder_suggested);
						break;
					case 1:
						title = getString(R.string.hoodle_reminder_added);
						break;
				}
			}
			return title;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager drop and recreate every page whenever the adapter
			// reports a data change.
			return POSITION_NONE;
		}

	}

	public interface ViewPagerTabProvider
	{
		String getTitle(int position);
	}
}
