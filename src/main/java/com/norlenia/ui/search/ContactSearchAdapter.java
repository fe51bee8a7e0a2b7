/*
 * Adapts a list of ContactModel search results to a RecyclerView and adds one extra row after the
 * last contact, which is either an ad slot or a progress row. Phonebook contacts are shown as name
 * over number; other results are shown as number over name, with a connection level for
 * name-search results. A click on a row opens the contact card from the ViewData tagged on the
 * clicked view, and the secondary icon opens a popup menu instead. The adapter keeps the caller's
 * list by reference, so changes the caller makes to it are what gets bound.
 */
package com.norlenia.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.norlenia.R;
import com.norlenia.model.ContactModel;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.User;
import com.norlenia.ui.common.ListPopupView;
import com.norlenia.ui.common.ViewData;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.phonebook.PhonebookAdapterViewHolder;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;

public class ContactSearchAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<ContactModel> mContactList;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 2;
    public static final int VIEW_ADS = 3;

    // Check status of the ad   When Active it will show ad at end of the list or else not
    private boolean adStatus;
    /**
     * adIds and adCount drive the round-robin in getAdId.
     */
    private String[] adIds;
    private int adsRepeatCount;
    private int adCount;
    // Listener for contact item actions
    private final View.OnClickListener mActionListener = new View.OnClickListener() {
        // Both row areas share this listener and are told apart by view id.
        public void onClick(View view) {
            if (view.getId() == R.id.secondary_action_icon) {
                launchPopupListMenu(view);
            } else {
                launchContactScreen(view);
            }
        }
    };


    /**
     * Constructor of the ({@link ContactSearchAdapter})
     *
     * @param context,      which is used to getResources
     * @param contactsList, which is to shown as content of {@link RecyclerView}
     */
    public ContactSearchAdapter(Context context,
                                ArrayList<ContactModel> contactsList) {
        mContext = context;
        mContactList = contactsList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // Rows are built only for a RecyclerView parent; for any other parent null is returned.
        // Any type other than VIEW_ITEM or VIEW_ADS, including VIEW_PROG, gets the progress row.
        if (parent instanceof RecyclerView) {
            RecyclerView.ViewHolder holder;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.searched_contact_list_item, parent, false);
                holder = new PhonebookAdapterViewHolder(v);
                // Listeners and tags are attached once per holder here. onBindViewHolder only
                // refills the same ViewData object, so a tag always reflects the contact currently
                // bound to that holder.
                findAndCacheViews((PhonebookAdapterViewHolder) holder);
            } else if (viewType == VIEW_ADS) {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.ads_list_item, parent, false);

                // Ad rows are returned directly, with no cached views and no contact data.
                return new AdHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.progressbar_item, parent, false);
                holder = new ProgressViewHolder(v);
            }
            return holder;
        }
        return null;
    }

    private void findAndCacheViews(PhonebookAdapterViewHolder holder) {
        View primaryAction = holder.itemView.findViewById(R.id.primary_action_view);
        primaryAction.setOnClickListener(mActionListener);


        View secondaryAction = holder.itemView.findViewById(R.id.secondary_action_icon);
        secondaryAction.setOnClickListener(mActionListener);
        // The holder's ViewData is tagged on the secondary icon and on the row root.
        // launchContactScreen reads the tag of the view that was clicked.
        secondaryAction.setTag(holder.mViewData);
        holder.itemView.setTag(holder.mViewData);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdHolder) {
            // Tag ad item views with "ads" when they have no tag yet
            if (holder.itemView.getTag() == null) {
                holder.itemView.setTag("ads");
            }
        } else if (holder instanceof PhonebookAdapterViewHolder) {
            PhonebookAdapterViewHolder phonebookViewHolder = ((PhonebookAdapterViewHolder) holder);
            // A contact holder is only created for VIEW_ITEM, which getItemViewType returns only
            // for a non-null entry inside the list, so position indexes mContactList directly.
            ContactModel contactModel = mContactList.get(position);
            String name = contactModel.getDisplayName();
            String phoneNumber = contactModel.getPhoneNumber();
            phonebookViewHolder.mViewData.setPhoneNumber(phoneNumber);
            phonebookViewHolder.mViewData.mContactName = name;
            phonebookViewHolder.mViewData.mIsPhoneContact = contactModel
                    .isPhoneBookContact();
            phonebookViewHolder.mViewData.mEmailIds = contactModel.getEmailId();
            phonebookViewHolder.mViewData.mIsShowSharedConnection = false;
            TextView levelView = (TextView) phonebookViewHolder.itemView
                    .findViewById(R.id.bullet_level);
            // For non-phonebook results the two text views swap roles: the number goes into
            // mNameView and the name, if there is one, into mNumberView, with sizes and colours
            // swapped to match.
            if (!phonebookViewHolder.mViewData.mIsPhoneContact) {
                phonebookViewHolder.mViewData.mIsSpam = contactModel.isSpammer();

                phonebookViewHolder.mNameView.setText(phoneNumber);
                phonebookViewHolder.mNameView.setTextSize(14);
                phonebookViewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.search_result_number_color));
                // Without a name only the number is shown, at the larger size of 16.
                if (Utilities.isEmpty(name)) {
                    phonebookViewHolder.mNameView.setTextSize(16);
                    phonebookViewHolder.mNumberView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                } else {
                    phonebookViewHolder.mNumberView.setVisibility(View.VISIBLE);
                    // Only name-search results show a connection level. For example, level 2 shows
                    // " • 2nd", and any level other than 1, 2 or 3, such as 5, takes the "th"
                    // suffix.
                    if (contactModel instanceof NameSearchContactModel) {
                        phonebookViewHolder.mViewData.mIsShowSharedConnection = true;
                        int level = ((NameSearchContactModel) contactModel)
                                .getLevel();
                        if (level == 1) {
                            levelView.setText(" \u2022 1st");
                        } else if (level == 2) {
                            levelView.setText(" \u2022 2nd");
                        } else if (level == 3) {
                            levelView.setText(" \u2022 3rd");
                        } else {
                            levelView.setText(" \u2022 " + level + "th");
                        }
                        levelView.setVisibility(View.VISIBLE);
                    } else {
                        levelView.setVisibility(View.GONE);
                    }
                    phonebookViewHolder.mNumberView.setText(name);
                    phonebookViewHolder.mNumberView.setTextSize(16);
                    phonebookViewHolder.mNumberView.setTextColor(mContext.getResources().getColor(R.color.search_result_name_color));
                }
            } else {
                phonebookViewHolder.mNameView.setText(name);
                phonebookViewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.search_result_name_color));
                phonebookViewHolder.mNameView.setTextSize(16);
                phonebookViewHolder.mNumberView.setText(phoneNumber);
                phonebookViewHolder.mNumberView.setTextSize(14);
                phonebookViewHolder.mNumberView.setTextColor(mContext.getResources().getColor(R.color.search_result_number_color));
                phonebookViewHolder.mNumberView.setVisibility(View.VISIBLE);
                levelView.setVisibility(View.GONE);
            }
            // Every bind refreshes the thumbnail, and mIsAvatarSet records DetailController's
            // result for this holder.
            phonebookViewHolder.mViewData.mIsAvatarSet = DetailController
                    .getInstance().setThumbnailForPhonebook(
                            phonebookViewHolder.mViewData.mAvatarHolder,
                            contactModel, 0, true);
        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            // The trailing progress row shows an indeterminate spinner.
            loadingViewHolder.mProgressBar.setIndeterminate(true);

        }
    }


    @Override
    public long getItemId(int position) {
        // Contact rows use the hash of the phone number as their id, so ids follow contacts rather
        // than positions. The trailing row's id is its position, for example 5 for a list of five
        // contacts.
        if (position < mContactList.size())
            return mContactList.get(position).getPhoneNumber().hashCode();
        else return position;
    }


    @Override
    public int getItemViewType(int position) {
		/*
		 * If position is last position of the list content & ad status is active then return VIEW_ADS code or
		 * else return VIEW_ITEM
		 */
        try {
            // Example with three contacts: getItemCount is 4, so position 3 is VIEW_ADS when
            // adStatus is true. When it is false, mContactList.get(3) throws and the catch returns
            // VIEW_PROG. A null entry inside the list also gives VIEW_PROG.
            return getItemCount() > 0 && position == getItemCount() - 1 && adStatus ? VIEW_ADS : (mContactList.get(position) != null ? VIEW_ITEM : VIEW_PROG);
        } catch (Exception e) {
            return VIEW_PROG;
        }
    }


    @Override
    public int getItemCount() {
        // returns count including one extra item at the end
        int size = 0;
        // A null or empty list gives 0 rows and no extra row; a list of n contacts gives n + 1.
        int count = 0;
        if (mContactList != null) {
            size = mContactList.size();
            if (size > 0) {
                count = ++size;
            }
        }
        return count;
    }

    /**
     * This method will launch popup list menu.
     *
     * @param v anchor view of the popup
     */
    private void launchPopupListMenu(View v) {
        ListPopupView listPopupView = new ListPopupView(mContext);
        listPopupView.showPopup(v);
    }

    protected void launchContactScreen(View v) {
        ViewData listItem = (ViewData) v.getTag();
        // The number is normalized with the user's country code before it goes into the intent,
        // the same form VerifyNumberDialog shows.
        String countryCode = User.getInstance().getCountryCode();
        if (mContext != null) {
            Intent contactCardIntent = IntentFactory.getContactCardIntent
                    (mContext);
            contactCardIntent.putExtra("name", listItem.mContactName);
            contactCardIntent.putExtra("isPhoneBookContact", listItem.mIsPhoneContact);
            String number = Utilities
                    .getNormalizedNumber(listItem.getPhoneNumber(),
                            countryCode);
            contactCardIntent.putExtra("number", number);
            contactCardIntent.putExtra("extra_show_shared_connection",
                    listItem.mIsShowSharedConnection);

            // Only a SearchScreen host adds its class name as the caller extra.
            if (mContext instanceof SearchScreen) {
                contactCardIntent.putExtra("caller", mContext.getClass()
                        .getName());
            }
            mContext.startActivity(contactCardIntent);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar mProgressBar;

        public ProgressViewHolder(View v) {
            super(v);
            mProgressBar = (ProgressBar) v.findViewById(R.id.search_progress_bar);
        }
    }

    /**
     * Caches the ads_container frame of an ad row.
     */
    class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout frameLayout;

        AdHolder(View itemView) {
            super(itemView);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.ads_container);
        }
    }

    /**
     * Fills the native content ad's headline, body and advertiser views and registers each one
     * with the ad view. The logo is used when present, otherwise the first image if there is one.
     * setNativeAd is called last, after all asset views are registered.
     */
    private void displayAdContents(NativeContentAdView adView, NativeContentAd nativeContentAd) {

        // Set the headline view.

        TextView headlineView = (TextView) adView.findViewById(R.id.ads_headline);
        headlineView.setText(nativeContentAd.getHeadline());
        headlineView.setBackgroundColor(Color.WHITE);
        adView.setHeadlineView(headlineView);

        TextView bodyView = (TextView) adView.findViewById(R.id.ads_caption);
        bodyView.setText(nativeContentAd.getBody());
        bodyView.setBackgroundColor(Color.WHITE);
        adView.setBodyView(bodyView);

        TextView authorNameView = (TextView) adView.findViewById(R.id.ads_author);
        authorNameView.setText(nativeContentAd.getAdvertiser());
        authorNameView.setBackgroundColor(Color.WHITE);
        adView.setAdvertiserView(authorNameView);

        // Set other ad assets.
        ImageView imageView = (ImageView) adView.findViewById(R.id.ads_image);

        if (nativeContentAd.getLogo() != null) {
            imageView.setImageDrawable(nativeContentAd.getLogo().getDrawable());
            adView.setLogoView(imageView);
        } else if (!nativeContentAd.getImages().isEmpty() && nativeContentAd.getImages().get(0) != null) {
            imageView.setImageDrawable(nativeContentAd.getImages().get(0).getDrawable());
            adView.setImageView(imageView);
        }

        adView.setNativeAd(nativeContentAd);

    }

    private String getAdId() {
        if (adIds == null) return "";
        // Cycles through adIds in order and wraps to the first entry after the last. With three
        // ids, successive calls return indexes 0, 1, 2, 0. A null array returns an empty string.
        if (adCount == adIds.length) adCount = 0;
        String adtmp = adIds[adCount];
        adCount++;

        return adtmp;
    }

}
