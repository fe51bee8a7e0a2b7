/*
 * Feeds a RecyclerView with grouped call-log rows from a cursor, mixed with native ad slots and an
 * optional load-more footer, and drives multi-select for deletion. onCreateViewHolder inflates one
 * of three layouts by view type, attaching the shared click listeners and tagging each clickable
 * view with the holder's ViewData. bindStandAloneView then fills that ViewData and the row's views
 * from the cursor. Taps and long-presses read the tag back to open a contact card, show a popup,
 * or toggle the row's delete mark, which rebinds or flips the avatar and reports the marked count
 * to the event listener. The CallFetcher reloads calls on content change and tells getItemCount
 * whether a footer slot is needed.
 */
package com.norlenia.ui.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.norlenia.R;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.ui.common.ListPopupView;
import com.norlenia.ui.common.ViewData;
import com.norlenia.ui.contactcard.AdapterFooterView;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.util.HashMap;

public class CallLogAdapter extends GroupingListAdapter {
	/**
	 * Capacity hint for the icon cache; createCallTypeCache stores four drawables: missed,
	 * incoming, outgoing and blocked.
	 */
	private final int CALL_LOG_TYPE_COUNT = 4;
	private final String TAG = CallLogAdapter.class.getName();
	private final Context mContext;
	private final CallFetcher mCallFetcher;
	/**
	 * Points at the ViewData of the most recently bound call row and is overwritten on every bind,
	 * so it only means something inside bindStandAloneView.
	 */
	private ViewData viewData;
	private boolean mLoading = true;
	/**
	 * Maps call-type codes to arrow icons and is filled once in the constructor; once
	 * invalidateCache empties it, setCallTypeIcon looks up null and sets a null drawable.
	 */
	private HashMap<Integer, Drawable> mCallTypeIconCache = null;
	/**
	 * Long-press on the name area toggles the row's delete mark; returning true consumes the press
	 * so no click follows it.
	 */
	private final View.OnLongClickListener mLongClickActionListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			// The tag is the holder's ViewData set in onCreateViewHolder; the null check skips
			// views that carry no tag.
			ViewData vd = (ViewData) v.getTag();
			if (vd != null) {
				handleDeleteSelection(vd);
			}
			return true;
		}

	};

	/**
	 * Shared by the name area, the avatar frame and the time layout, and dispatches on the clicked
	 * view's id.
	 */
	private final View.OnClickListener mActionListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			int id = view.getId();
			ViewData vd = (ViewData) view.getTag();
			if (vd != null) {
				String number = vd.getPhoneNumber();
				boolean isBlockNumber = false;
				// Bind stores the literal "Unknown" when the cursor number is empty, so that value
				// is handled like a missing number and only a toast is shown.
				if (!Utilities.isEmpty(number)
						&& number.equalsIgnoreCase("Unknown")) {
					isBlockNumber = true;
				}
				if (Utilities.isEmpty(number) || (isBlockNumber == true)) {
					Utilities.showToast(mContext
							.getString(R.string.unknown_contact));
				} else {
					// The time area opens a popup and the avatar toggles the delete mark; any
					// other view (the name area) shows an interstitial and opens the contact card,
					// but only when the context is the main activity.
					if (id == R.id.timeLayout) {
						launchPopupListMenu(view);
					} else if (id == R.id.contact_avatar_layout) {
						handleDeleteSelection(vd);
					} else {
						if ((mContext != null)
								&& (mContext instanceof AppMainActivity)) {
							AdsProvider.getInstance()
									.showInterstitialAds(
											"profile-interstitial");
							openContactCardScreen(vd);
						}
					}
				}
			}
		}
	};

	private CallLogAdapterEventListener mCallLogAdapterEventListener = null;
	/**
	 * Last footer holder created, used by the footer show, hide and text methods; null until a
	 * footer is first inflated.
	 */
	private AdapterFooterView adapterFooterView;

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	public static final int TYPE_FOOTER = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_ADS = 2;

	public CallLogAdapter(Context context,
			CallFetcher callItemfetcher,
			CallLogAdapterEventListener eventListener) {
		mContext = context;
		mCallFetcher = callItemfetcher;
		// The cache is built here, so the context must already be able to supply resources.
		mCallTypeIconCache = new HashMap<Integer, Drawable>(CALL_LOG_TYPE_COUNT);
		mCallLogAdapterEventListener = eventListener;
		createCallTypeCache();

		// adSlotsFilled counts the ad slots filled so far, and bind fills at most three.
		adSlotsFilled = 0;
	}

	public void setLoading(boolean loading) {
		this.mLoading = loading;
	}

	@Override
	protected void onContentChanged() {
		// Content changes start a fresh fetch through the CallFetcher instead of a local requery.
		mCallFetcher.fetchCalls();
	}

	@Override
	protected void updateEmptyView() {
		// The footer slot is only added when the base count is positive, so a zero here always
		// means no call or ad rows.
		if (getItemCount() == 0) {
			mCallLogAdapterEventListener.updateEmptyView(true);
		} else {
			mCallLogAdapterEventListener.updateEmptyView(false);
		}
	}

	public void invalidateCache() {
		mCallTypeIconCache.clear();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder = null;

		if (viewType == TYPE_FOOTER) {
			View mFooterView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.loading_footer_layout, parent, false);
			// Every footer creation replaces adapterFooterView, so the footer methods act on the
			// newest holder.
			viewHolder = new AdapterFooterView(mFooterView, mContext,
					mCallLogAdapterEventListener);
			adapterFooterView = (AdapterFooterView)viewHolder;

		} else if (viewType == TYPE_ITEM) {
			View mItemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.call_log_list_item, parent, false);
			mItemView.setFocusable(true);
			viewHolder = new CallLogAdapterViewHolder(mItemView);

			final CallLogAdapterViewHolder views = (CallLogAdapterViewHolder) viewHolder;
			// All clickable parts share the holder's single ViewData as tag, so listeners read
			// whatever the latest bind wrote into it.
			views.itemView.setTag(views.mViewData);
			views.primaryView.setOnClickListener(mActionListener);
			views.mAvatarRootLayout.setOnClickListener(mActionListener);
			views.mAvatarRootLayout.setTag(views.mViewData);
			views.primaryView.setOnLongClickListener(mLongClickActionListener);
			views.primaryView.setTag(views.mViewData);
			views.itemView.findViewById(R.id.timeLayout).setOnClickListener(
					mActionListener);
			views.itemView.findViewById(R.id.timeLayout).setTag(
					views.mViewData);

		} else if (viewType == TYPE_ADS) {
			View mItemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.ads_list_item, parent, false);
			// Ad holders return early and get no listeners or tag.
			return new AdHolder(mItemView);
		} else {
			// Any viewType other than the three constants is rejected here.
			throw new RuntimeException("there is no type that matches the type "
					+ viewType + " + make sure your using types correctly");
		}
		return viewHolder;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getItemCount() {
		int count = super.getItemCount();
		// One extra slot is added for the load-more footer only when the list is non-empty,
		// call-log backup is enabled and more calls remain. For example, 25 rows with their two ad
		// slots and more to load give 28.
		if (count > 0 && Utilities.isBackupCallLogEnabled() && mCallFetcher.hasMoreCallsToLoad()) {
			count++;
		}
		return count;
	}

	/**
	 * Ad row holder; it keeps only the container frame the banner is placed into.
	 */
	class AdHolder extends RecyclerView.ViewHolder {
		FrameLayout frameLayout;
		AdHolder(View v) {
			super(v);
			frameLayout = (FrameLayout) v.findViewById(R.id.ads_container);
		}
	}

	@Override
	protected void bindStandAloneView(RecyclerView.ViewHolder viewHolder,
			Cursor cursor, int count, int position) {
		// Footer holders need no binding here.
		if (viewHolder instanceof AdapterFooterView) {
			AdapterFooterView footerView = (AdapterFooterView)viewHolder;
		} else if (viewHolder instanceof AdHolder) {
			// adSlotsFilled doubles as the slot index given to showNativeBanner, so the first
			// three ad holders bound get slots 0, 1 and 2 and later ones get nothing.
			if (adSlotsFilled < 3) {
			        
				// An IndexOutOfBoundsException from the provider is swallowed, and the counter
				// still advances, so that slot index is not tried again.
				try{
				    AdsProvider.getInstance().showNativeBanner(adSlotsFilled,"home-calllog-list",((AdHolder)viewHolder).frameLayout);
				} catch (IndexOutOfBoundsException ie){
				    
				}
				adSlotsFilled++;

			}
		} else {
			// Anything that is neither footer nor ad is treated as a call row holder.
			final CallLogAdapterViewHolder views = (CallLogAdapterViewHolder) viewHolder;
			final String number = cursor.getString(cursor
					.getColumnIndex("number"));
			String name = cursor.getString(cursor
					.getColumnIndex("name"));
			final int callType = cursor.getInt(cursor
					.getColumnIndex("type"));
			final int columnIndex = cursor
					.getColumnIndex("_id");
			long callId = -1;
			if (columnIndex != -1) {
				callId = cursor.getLong(columnIndex);
			}
			final long time = cursor.getLong(cursor
					.getColumnIndex("date"));
			viewData = views.mViewData;
			// A row counts as a phonebook contact only when its name is non-empty and does not
			// compare equal to the number as a phone number.
			viewData.mIsPhoneContact = isPhonebookContact(name, number);
			String defaultName = number;
			if (Utilities.isEmpty(number)) {
				defaultName = "Unknown";
			}
			final String lookupKey = defaultName;
			viewData.mContactName = name;
			viewData.setPhoneNumber(lookupKey);
			viewData.mGroupPosition = position;
			viewData.mAvatarRootLayout = views.mAvatarRootLayout;
			views.mNumberView.setVisibility(View.VISIBLE);
			ContactModel contactModel = null;
			// Other rows look the number up through DetailController: a hit supplies the spam flag
			// and display name, a miss builds a placeholder model from the cursor name.
			if (!viewData.mIsPhoneContact) {
				contactModel = DetailController.getInstance()
						.getContact(lookupKey);
				if (contactModel != null) {
					viewData.mIsSpam = contactModel.isSpammer();
					String fname = contactModel.getDisplayName();
					if (!Utilities.isEmpty(fname)) {
						views.mNumberView.setText(fname);
						viewData.mContactName = fname;
					} else {
						viewData.mContactName = "";
					}
				} else {
					viewData.mContactName = "";
					ContactModel.Builder builder = new ContactModel.Builder();
					builder.setContactName(name).setPhonenumber(lookupKey)
							.setIsPhoneBookContact(viewData.mIsPhoneContact);
					contactModel = builder.build();
				}
				// For these rows the top line shows the number and the second line the looked-up
				// name, hidden when empty; number 555 with lookup name Ann shows 555 over Ann.
				name = lookupKey;
				defaultName = this.viewData.mContactName;
				if (Utilities.isEmpty(viewData.mContactName)) {
					views.mNumberView.setText("");
					views.mNumberView.setVisibility(View.GONE);
				}
			} else {
				// Phonebook rows show the cursor name on top and the number below.
				viewData.mContactName = name;
				ContactModel.Builder builder = new ContactModel.Builder();
				builder.setContactName(name).setPhonenumber(lookupKey)
						.setIsPhoneBookContact(viewData.mIsPhoneContact);
				contactModel = builder.build();
				views.mNumberView.setText(lookupKey);
			}
			views.mNameView.setText(name);
			views.mTimeStampView.setText(getCallTimeString(time));

			// count is the group size: a group of three calls shows "(3)", a single call shows
			// nothing.
			if (count > 1) {
				views.mCountView.setText("(" + count + ")");
			} else {
				views.mCountView.setText("");
			}
			setCallTypeIcon(views.mCallTypeView, callType, callId);

			// photo_id is optional; 0 is used when the column is missing.
			final long photo_id = (cursor.getColumnIndex("photo_id") != -1 ? cursor
					.getLong(cursor.getColumnIndex("photo_id")) : 0);
			viewData.mPhotoId = photo_id;
			// Marked rows are drawn activated. The first bind after marking flips the avatar to
			// the delete view; once the flip has started, which the animation listener records,
			// later binds set the delete view directly.
			final boolean isMarkedToDelete = isCallLogMarkedToDelete(position);
			viewHolder.itemView.setActivated(isMarkedToDelete);
			Logger.debug("calllogadapter", " avatarHolder:"
					+ viewData.mAvatarHolder.mPhonNumber
					+ "::isMarkedTodelete::" + isMarkedToDelete);
			if (isMarkedToDelete) {
				viewData.mAvatarHolder.mDeleteView
						.setBackgroundResource(R.color.call_avatar_delete_bg);
				if (!isAnimationDoneForDelete(position)) {
					DetailController.getInstance().setThumbnailForPhonebook(
							viewData.mAvatarHolder, contactModel, photo_id,
							false);

					animate(viewData.mAvatarRootLayout,
							(viewData.mAvatarHolder), true, position);
				} else {
					viewData.mAvatarHolder.mAvatarView
							.setVisibility(View.GONE);
					viewData.mAvatarHolder.mDeleteView
							.setImageResource(R.drawable.select);
					viewData.mAvatarHolder.mDefaultAvatarTextView
							.setVisibility(View.GONE);
					viewData.mAvatarHolder.mDeleteView
							.setVisibility(View.VISIBLE);
					viewData.mAvatarHolder.mDeleteView
							.setScaleType(ImageView.ScaleType.CENTER);
				}
			} else {
				// Unmarked rows hide the delete view and load the normal avatar, keeping the flag
				// for whether one was set.
				viewData.mAvatarHolder.mDeleteView.setVisibility(View.GONE);
				viewData.mIsAvatarSet = DetailController.getInstance()
						.setThumbnailForPhonebook(viewData.mAvatarHolder,
								contactModel, photo_id, false);
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The footer check runs first, then the ad check, so a position matching both is reported
		// as footer.
		if(isPositionFooter(position)) {
			return TYPE_FOOTER;
		} else if(isAdPosition(position)) {
			return TYPE_ADS;
		} else {
			return TYPE_ITEM;
		}
	}

	private boolean isPhonebookContact(String name, String number) {
		// A null name or number never counts as a phonebook contact.
		if (name == null || number == null) {
			return false;
		} else {
			return (!Utilities.isEmpty(name))
					&& (!PhoneNumberUtils.compare(name, number));
		}
	}

	private String getCallTimeString(long time) {
		final long currentTime = System.currentTimeMillis();
		// Relative time at minute resolution in abbreviated form, measured against the current
		// clock at bind time.
		return DateUtils.getRelativeTimeSpanString(time, currentTime,
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
				.toString();
	}

	private void setCallTypeIcon(ImageView view, int callType, long callId) {
		// Blocked-type calls show the blocked icon only when isCallIdBlocked confirms this call
		// id; otherwise they show the incoming arrow.
		boolean isBlocked = isBlockCallType(callType);
		if (isBlocked) {
			boolean isCallIdContains = isCallIdBlocked(callType, callId);
			if (isCallIdContains) {
				// blocked
				callType = CallLogQuery.CALL_TYPE_BLOCKED;
			} else {
				// incoming
				callType = CallLogQuery.CALL_TYPE_INCOMING;
			}
		}
		Drawable icon = mCallTypeIconCache.get(callType);
		// Types with no cached icon fall back to the incoming arrow.
		icon = icon != null ? icon : mCallTypeIconCache
				.get(CallLogQuery.CALL_TYPE_INCOMING);
		view.setImageDrawable(icon);
	}

	private void createCallTypeCache() {
		Resources resources = mContext.getResources();
		final Drawable missedcall = resources
				.getDrawable(R.drawable.misscall_arrow);
		mCallTypeIconCache.put(CallLogQuery.CALL_TYPE_MISSED, missedcall);
		final Drawable callrecieved = resources
				.getDrawable(R.drawable.incoming_arrow);
		mCallTypeIconCache.put(CallLogQuery.CALL_TYPE_INCOMING, callrecieved);
		final Drawable calloutgoing = resources
				.getDrawable(R.drawable.outgoing_arrow);
		mCallTypeIconCache.put(CallLogQuery.CALL_TYPE_OUTGOING, calloutgoing);
		final Drawable callblocked = resources
				.getDrawable(R.drawable.call_log_block);
		mCallTypeIconCache.put(CallLogQuery.CALL_TYPE_BLOCKED, callblocked);
	}

	private void launchPopupListMenu(final View view) {
		ListPopupView popup = new ListPopupView(mContext);
		popup.showPopup(view);
	}

	/**
	 * Toggles by group position. Marking adds it, reports the new total and rebinds the row, which
	 * starts the flip; unmarking removes it, rebinds through animate and reports the reduced
	 * total.
	 */
	private void handleDeleteSelection(ViewData viewData) {

		final Integer position = viewData.mGroupPosition;
		final boolean isSelected = isCallLogMarkedToDelete(position);
		if (!isSelected) {
			addToSelectedCallLogSet(position);
			mCallLogAdapterEventListener.onCallLogDeleteActionSelected(
					getCountOfDeleteMarked());
			notifyItemChanged(position);
		} else {
			removeFromSelectedCallLogSet(position);
			animate(viewData.mAvatarRootLayout, viewData.mAvatarHolder,
					false, position);
			mCallLogAdapterEventListener.onCallLogDeleteActionRemoved(
					getCountOfDeleteMarked());
		}
	}

	/**
	 * Only selection animates, flipping from whichever of the text avatar or image avatar is
	 * visible; deselection just rebinds so bind restores the normal avatar.
	 */
	private void animate(FrameLayout avatarRootLayout,
			AvatarHolder viewHolder, boolean isSelected, final int position) {
		Logger.debug("calllogadapter", "avatarHolder:" + viewHolder.mPhonNumber
				+ "::isSlected::" + isSelected);
		FlipAnimation rotation = null;
		if (isSelected) {
			if (viewHolder.mDefaultAvatarTextView.getVisibility() == View.VISIBLE) {
				viewHolder.mDeleteView.setScaleType(ImageView.ScaleType.CENTER);
				rotation = new FlipAnimation(viewHolder.mDefaultAvatarTextView,
						viewHolder.mDeleteView);
			} else {
				viewHolder.mDeleteView.setScaleType(ImageView.ScaleType.CENTER);
				rotation = new FlipAnimation(viewHolder.mAvatarView,
						viewHolder.mDeleteView);
			}
			avatarRootLayout.startAnimation(rotation);
		} else {
			notifyItemChanged(position);
		}
		// The listener marks the position as animated when the flip starts, so later binds of that
		// row skip the flip.
		if (rotation != null)
			rotation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Update here when animation start
					updateAnimationDoneForDelete(position, true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
	}

	private void openContactCardScreen(ViewData view) {
		// Passes the name, phonebook flag, number and the launching context's class name to the
		// contact card screen as extras.
		Intent intent = IntentFactory.getContactCardIntent(mContext);
		intent.putExtra("name", view.mContactName);
		intent.putExtra("isPhoneBookContact",
				view.mIsPhoneContact);
		intent.putExtra("number", view.getPhoneNumber());
		intent.putExtra("caller",
				mContext.getClass().getName());
		mContext.startActivity(intent);
	}

	public void updateFooterViewText(String text) {
		// Does nothing until a footer holder with a title exists.
		if(adapterFooterView != null && adapterFooterView.getTextTitle() != null) {
			adapterFooterView.getTextTitle().setText(text);
		}
	}

	/**
	 * Hide and show both toggle the footer row and its title; show also resets the title text.
	 */
	public void hideFooterView() {
		if(adapterFooterView != null && adapterFooterView.itemView != null){
			adapterFooterView.itemView.setVisibility(View.GONE);
			adapterFooterView.getTextTitle().setVisibility(View.GONE);
		}
	}

	public void showFooterView() {
		if(adapterFooterView != null && adapterFooterView.itemView != null){
			adapterFooterView.itemView.setVisibility(View.VISIBLE);
			adapterFooterView.getTextTitle().setVisibility(View.VISIBLE);
			adapterFooterView.getTextTitle().setText(R.string.show_past_history);
		}
	}

	public void clearCallsToDelete() {
		// Clears every mark and rebinds all rows so their delete views are dropped.
		mSelectedCallLogPositionSet.clear();
		notifyDataSetChanged();
	}

	/**
	 * Callbacks to the host: delete-mark counts, empty-state toggling and load-more footer clicks.
	 */
	static public interface CallLogAdapterEventListener {
		void onCallLogDeleteActionSelected(int count);
		void onCallLogDeleteActionRemoved(int count);
		void updateEmptyView(boolean isEmpty);
		void onLoadMoreFooterViewClicked();
	}

	/**
	 * Data source: fetchCalls on content change, hasMoreCallsToLoad to decide the footer slot.
	 */
	static public interface CallFetcher {
		void fetchCalls();

		boolean hasMoreCallsToLoad();
	}

	/**
	 * Counts up over the adapter's life; the shown code resets it only at construction.
	 */
	public int adSlotsFilled = 0;

	private boolean adStatus;
	private String[] adIds;
	private int adCount;
	private int adsRepeatCount;
    
    /**
     * Cycles through adIds in turn: with three ids it returns ids 0, 1, 2, 0 and so on; returns an
     * empty string when adIds is null.
     */
    private String getAdId() {
		if(adIds == null) {
			return "";
		}
		
		if(adCount == adIds.length) {
			adCount = 0;
		}
		String adId = adIds[adCount];
		adCount++;
		return adId;
	}

	/**
	 * Fills the headline, body and advertiser views and registers each with the ad view; the image
	 * slot takes the logo if present, else the first image, else stays unset. setNativeAd must
	 * come after all views are registered.
	 */
	private void displayAdContents(NativeContentAdView adView, NativeContentAd nativeContentAd) {
		TextView headlineView = (TextView) adView.findViewById(R.id.ads_headline);
		headlineView.setText(nativeContentAd.getHeadline());
		headlineView.setBackgroundColor(Color.WHITE);
		adView.setHeadlineView(headlineView);

		TextView bodyView = (TextView) adView.findViewById(R.id.ads_caption);
		bodyView.setText(nativeContentAd.getBody());
		bodyView.setBackgroundColor(Color.WHITE);
		adView.setBodyView(bodyView);

		TextView advertiserView = (TextView) adView.findViewById(R.id.ads_author);
		advertiserView.setText(nativeContentAd.getAdvertiser());
		advertiserView.setBackgroundColor(Color.WHITE);
		adView.setAdvertiserView(advertiserView);

		ImageView imageView = (ImageView) adView.findViewById(R.id.ads_image);

		if (nativeContentAd.getLogo() != null) {
			imageView.setImageDrawable(nativeContentAd.getLogo().getDrawable());
			adView.setLogoView(imageView);
		} else if (!nativeContentAd.getImages().isEmpty() && nativeContentAd.getImages().get(0) != null) {
			imageView.setImageDrawable(nativeContentAd.getImages().get(0).getDrawable());
			adView.setImageView(imageView);
		}

		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.
		adView.setNativeAd(nativeContentAd);
	}

}
