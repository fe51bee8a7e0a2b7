/*
 * Shows up to four top contacts from a hoodle data model in a grid card, or a blank-state text
 * instead of the grid when the card is flagged blank. The layout is attached first, then each
 * range change swaps in a fresh adapter over the model's top-contact list. Each cell shows a
 * cached contact name, or the number while a name lookup is requested, plus a green call duration.
 * When names arrive the adapter is notified, so cells redraw. Tapping a cell's primary action
 * opens a contact card screen with that cell's name, number and phone-book flag.
 */
package com.norlenia.ui.hoodle;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.model.ContactModel;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.TopContactModel;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.common.ViewData;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.search.SearchItemViews;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;

public class FavouritesCardView extends BaseCardView {

	/**
	 * Caps the grid at four cells however long the contact list is; getCount applies the cap.
	 */
	private final int MAX_FAV_COUNT = 4;

	private GridView topContactGrid;
	private View mViewContainer;

	private FavouritesAdapter mAdapter;

	public FavouritesCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addNameListener();
	}

	public FavouritesCardView(Context context) {
		super(context);
		addNameListener();
	}

	@Override
	protected void attacheLayoutToCardContainer() {
		mViewContainer = attacheLayout(R.layout.favourites_card_view_layout);
		TextView hoodleBlankTxt = (TextView) mViewContainer
				.findViewById(R.id.hoodle_blank_text);
		topContactGrid = (GridView) mViewContainer
				.findViewById(R.id.favourites_gridview);

		// Blank and data states exclude each other, so exactly one of the grid and the blank text
		// is visible.
		if (isHoodleBlank) {
			topContactGrid.setVisibility(View.GONE);
			hoodleBlankTxt.setVisibility(View.VISIBLE);
		} else {
			topContactGrid.setVisibility(View.VISIBLE);
			hoodleBlankTxt.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onHoodleRangeChanged(final HoodleDataModel hoodleDataModel) {
		// Populate with favorite list
		final ArrayList<TopContactModel> contactList = hoodleDataModel
				.getTopContacts();
		// The grid is looked up in the container again, so attacheLayoutToCardContainer must have
		// run before any range change.
		GridView topContactGrid = (GridView) mViewContainer
				.findViewById(R.id.favourites_gridview);
		// A new adapter for each range change keeps the cells in step with the latest model; the
		// adapter constructor turns a null list into an empty one.
		mAdapter = new FavouritesAdapter(contactList);
		topContactGrid.setAdapter(mAdapter);

	}

	@Override
	protected String getHoodleShareText() {
		return getContext().getResources().getString(
				R.string.hoodle_fav_share_text);
	}

	@Override
	protected void onCardDestroy() {

	}

	/**
	 * Refreshes the grid so getView runs again and looks up names that were requested on earlier
	 * passes.
	 */
	protected void onContactNameRecived() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public class FavouritesAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private ArrayList<TopContactModel> mContactList = null;

		public FavouritesAdapter(ArrayList<TopContactModel> contactList) {
			mInflater = LayoutInflater.from(getContext());

			// Turning null into an empty list means getCount and getView never dereference null;
			// the grid then shows no cells.
			if (contactList == null) {
				contactList = new ArrayList<TopContactModel>();
			}
			mContactList = contactList;
		}

		@Override
		public int getCount() {
			// Returns the smaller of the list size and four: six contacts give 4 cells, two give
			// 2, an empty list gives 0, so getView positions stay inside the list.
			return mContactList.size() < MAX_FAV_COUNT ? mContactList.size()
					: MAX_FAV_COUNT;
		}

		@Override
		public Object getItem(final int position) {
			return mContactList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		protected View newStandAloneView(final ViewGroup parent) {
			final View view = mInflater.inflate(
					R.layout.searched_contact_grid_item, parent, false);
			// The holder is created once per inflated cell and kept as its tag; getView relies on
			// recycled views already carrying it.
			findAndCacheViews(view);
			return view;
		}

		private final View.OnClickListener mActionListener = new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Only clicks on the primary action view open the contact screen; clicks from any
				// other view are ignored.
				if (view.getId() == R.id.primary_action_view) {
					launchContactScreen(view);
				}

			}
		};

		private void findAndCacheViews(final View view) {
			final SearchItemViews searchItemViews = SearchItemViews
					.createFrom(view);
			final View viewToClick = view.findViewById(R.id.primary_action_view);

			viewToClick.setOnClickListener(mActionListener);

			view.setTag(searchItemViews);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates only when there is no recycled cell; a recycled cell keeps the holder
				// and click listener set in findAndCacheViews.
				view = newStandAloneView(parent);
			}
			TopContactModel topContactModel = mContactList.get(position);
			SearchItemViews searchedContactViews = (SearchItemViews) view
					.getTag();

			String number = topContactModel.getPhoneNumber();
			searchedContactViews.setPhoneNumber(number);

			final String hoodleDuration = Utilities.getDuration(topContactModel.getDuration());
			// The number view is reused to show the formatted call duration, in green, rather than
			// the phone number.
			searchedContactViews.mNumberView.setText(hoodleDuration);
			searchedContactViews.mNumberView.setTextSize(15);
			searchedContactViews.mNumberView.setTextColor(FavouritesCardView.this
					.getContext().getResources()
					.getColor(R.color.hoodle_nirvana_time_green));

			String contactName = "";

			ContactModel contact = DetailController.getInstance().getContact(
					number);
			// On a cache miss the controller is asked for the name and a model is built from the
			// number alone, so the phone-book flag and avatar calls below still get a non-null
			// contact; the name stays empty until a later redraw.
			if (contact != null) {
				contactName = contact.getDisplayName();
			} else {
				DetailController.getInstance().requestContactName(number);
				contact = new ContactModel(new ContactModel.Builder().setPhonenumber(number));
			}
			searchedContactViews.mContactName = contactName;
			searchedContactViews.mIsPhoneContact = contact
					.isPhoneBookContact();

			// An empty name, as after a cache miss, falls back to showing the raw number.
			if (!Utilities.isEmpty(contactName)) {
				searchedContactViews.mNameView.setText(contactName);
			} else {
				searchedContactViews.mNameView.setText(number);
			}

			searchedContactViews.mNameView.setTextSize(16);
			searchedContactViews.mIsAvatarSet = DetailController.getInstance()
					.setThumbnailForPhonebook(searchedContactViews.mAvatarHolder,
							contact, 0L, true, R.drawable.search_avtar);

			return view;
		}

		protected void launchContactScreen(final View view) {

			final ViewData SearchViewData = (ViewData) view.getTag();

			Intent contactCard = IntentFactory
					.getContactCardIntent(mContext);

			contactCard.putExtra("name",
					SearchViewData.mContactName);
			// Required because the activity is started from the application context, which is not
			// an activity.
			contactCard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contactCard.putExtra("isPhoneBookContact",
					SearchViewData.mIsPhoneContact);
			contactCard.putExtra("number",
					SearchViewData.getPhoneNumber());
			// The calling class name is added only when the card's context is the main activity.
			if (mContext instanceof AppMainActivity) {
				contactCard.putExtra("caller", getContext().getClass()
						.getName());
			}
			App.getInstance().getApplicationContext()
					.startActivity(contactCard);
		}
	}

	@Override
	protected void setActionListener(BaseCardViewActionListener actionListener) {
		this.mActionListener = actionListener;

	}

	@Override
	protected String getActionName() {
		return "Favorites";
	}

	@Override
	protected byte getHoodleType() {
		return HoodleFactory.HOODLE_TYPE_FAVORITES;
	}

}
