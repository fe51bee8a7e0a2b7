package com.norlenia.ui.hoodle;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.R;
import com.norlenia.hoodle.HoodleCallLogAnalyzerService;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.hoodle.HoodleManager;
import com.norlenia.logger.Logger;
import com.norlenia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of the hoodle cards in HoodleFactory's priority order, without the ones the user removed,
 * opened on the card of the "hoodle_type" byte extra. Opening the screen runs the call-log
 * analysis again, and the cards are rebuilt from the fresh statistics when it completes. A card's
 * close icon removes it here; the add button lists the removed cards, and leaving that list
 * rebuilds the pager with the cards added back.
 */
public class HoodleScreen extends BaseActivity implements BaseCardView.BaseCardViewActionListener {

	private static final String TAG = "HoodleScreen";

	private ViewPager mCardPager = null;
	private HoodleCardsAdapter mCardsAdapter = null;
	private View mAddHoodleButton = null;
	private View mAddHoodleListContainer = null;

	/**
	 * The cards shown, and the type of each, in pager order.
	 */
	private final List<BaseCardView> mCards = new ArrayList<BaseCardView>();
	private final List<Byte> mCardTypes = new ArrayList<Byte>();

	private final BroadcastReceiver mHoodleServiceCompletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Local broadcasts arrive on the main thread.
			Logger.debug(TAG, "hoodle analysis completed, rebuilding the cards");
			prepareHoodleCards(getSelectedHoodleType());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hoodle_screen);
		setUpToolBar();

		mCardPager = (ViewPager) findViewById(R.id.hoodle_card_pager);
		mCardsAdapter = new HoodleCardsAdapter();
		mCardPager.setAdapter(mCardsAdapter);
		mAddHoodleListContainer = findViewById(R.id.hoodle_add_list_container);
		mAddHoodleButton = findViewById(R.id.hoodle_add_button);
		mAddHoodleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddHoodleList();
			}
		});

		byte hoodleType = getIntent().getByteExtra("hoodle_type", HoodleFactory.DEFAULT_HOODLE_TYPE);
		prepareHoodleCards(hoodleType);

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mHoodleServiceCompletedReceiver,
				new IntentFilter("com.norlenia.action.hoodleservicecompleted"));
		startHoodleAnalysis();
	}

	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Analyses the call log up to now; the service answers with the completion broadcast.
	 */
	private void startHoodleAnalysis() {
		Intent intent = new Intent(this, HoodleCallLogAnalyzerService.class);
		intent.putExtra("end_time", System.currentTimeMillis());
		startService(intent);
	}

	/**
	 * Destroys the current cards and builds one per type not removed. Destroying them first also
	 * drops the statistics the cards share, so the new cards read them again. The pager then shows
	 * selectType, or the first card when that type is not shown.
	 */
	private void prepareHoodleCards(byte selectType) {
		destroyCards();
		for (byte hoodleType : HoodleFactory.HoddlePriortyList) {
			if (!HoodleManager.getInstance().isHoodleRemoved(hoodleType)) {
				BaseCardView card = createCard(hoodleType);
				card.setActionListener(this);
				mCards.add(card);
				mCardTypes.add(hoodleType);
			}
		}
		mCardsAdapter.notifyDataSetChanged();
		int position = mCardTypes.indexOf(selectType);
		mCardPager.setCurrentItem(position < 0 ? 0 : position, false);
		updateAddHoodleButton();
	}

	private BaseCardView createCard(byte hoodleType) {
		int layoutId;
		switch (hoodleType) {
			case HoodleFactory.HOODLE_TYPE_SCORE:
				layoutId = R.layout.activity_hoodle_screen_score_card;
				break;
			case HoodleFactory.HOODLE_TYPE_NIRVANA_TIME:
				layoutId = R.layout.activity_hoodle_screen_nirvana_card;
				break;
			case HoodleFactory.HOODLE_TYPE_FAVORITES:
				layoutId = R.layout.activity_hoodle_screen_favourites_card;
				break;
			default:
				layoutId = R.layout.activity_hoodle_screen_reminders_card;
				break;
		}
		// Inflated with this activity as context: the cards start their share screens from it.
		return (BaseCardView) getLayoutInflater().inflate(layoutId, mCardPager, false);
	}

	private void destroyCards() {
		for (BaseCardView card : mCards) {
			card.onDestroy();
		}
		mCards.clear();
		mCardTypes.clear();
	}

	private byte getSelectedHoodleType() {
		int position = mCardPager.getCurrentItem();
		return position < mCardTypes.size() ? mCardTypes.get(position) : HoodleFactory.DEFAULT_HOODLE_TYPE;
	}

	private void updateAddHoodleButton() {
		boolean anyRemoved = !HoodleManager.getInstance().getRemovedHoodleList().isEmpty();
		boolean listShown = mAddHoodleListContainer.getVisibility() == View.VISIBLE;
		mAddHoodleButton.setVisibility(anyRemoved && !listShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called by a card's close icon once the card has confirmed that another card stays. The card
	 * that moves into its place is shown next.
	 */
	@Override
	public void removeHoodleOnAction(byte hoodleType) {
		int position = mCardTypes.indexOf(hoodleType);
		// The next card takes its place; after the last card, the one before it.
		byte nextType = HoodleFactory.DEFAULT_HOODLE_TYPE;
		if (position + 1 < mCardTypes.size()) {
			nextType = mCardTypes.get(position + 1);
		} else if (position > 0) {
			nextType = mCardTypes.get(position - 1);
		}
		HoodleManager.getInstance().onHoodleRemoved(hoodleType);
		prepareHoodleCards(nextType);
	}

	private void showAddHoodleList() {
		mAddHoodleListContainer.setVisibility(View.VISIBLE);
		getFragmentManager().beginTransaction()
				.replace(R.id.hoodle_add_list_container, new AddHoodleListFragment(), "add_hoodle_list")
				.commit();
		updateAddHoodleButton();
	}

	/**
	 * The list adds cards back through HoodleManager directly, so the pager is rebuilt from it.
	 */
	private void hideAddHoodleList() {
		Fragment fragment = getFragmentManager().findFragmentByTag("add_hoodle_list");
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
		mAddHoodleListContainer.setVisibility(View.GONE);
		prepareHoodleCards(getSelectedHoodleType());
	}

	private boolean isAddHoodleListShown() {
		return mAddHoodleListContainer.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onBackPressed() {
		if (isAddHoodleListShown()) {
			hideAddHoodleList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isAddHoodleListShown()) {
				hideAddHoodleList();
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mHoodleServiceCompletedReceiver);
		destroyCards();
		// Saves the removed list and lets the next screen read it afresh.
		HoodleManager.getInstance().onDestroy();
		super.onDestroy();
	}

	private class HoodleCardsAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mCards.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseCardView card = mCards.get(position);
			container.addView(card);
			return card;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Cards of a previous build are no longer in mCards, so the pager drops them.
		 */
		@Override
		public int getItemPosition(Object object) {
			int position = mCards.indexOf(object);
			return position < 0 ? POSITION_NONE : position;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Types are 1-based, so type 1 reads index 0 of the name array.
			return getResources().getStringArray(R.array.hoodle_name)[mCardTypes.get(position) - 1];
		}
	}
}
