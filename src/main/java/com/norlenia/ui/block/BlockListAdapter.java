/*
 * Shows blocked numbers from a database cursor in a RecyclerView list, one row per cursor record,
 * keyed by its display number. Binding reads the row, colours the avatar from the normalized
 * blocked number, and looks the number up in the DetailController block-name cache. On a miss it
 * fires an asynchronous contact request whose reply, success or error, is written into that cache
 * and then triggers a full rebind on the UI thread, so the next bind can use the cached entry. One
 * shared click listener either opens the contact card for a row or asks the block controller to
 * unblock it; after an unblock, a local refresh broadcast lets the hosting screen reload the
 * cursor. swapCursor owns the cursor: it closes the previous one and shows or hides the empty
 * view.
 */
package com.norlenia.ui.block;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.ContactModel;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.ui.common.ViewData;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

public class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapterViewHolder> {
    /**
     * The adapter owns this cursor once it is passed to swapCursor; it is null until then, which
     * getItemCount treats as an empty list.
     */
    private Cursor mCursor              = null;
    private Context mContext            = null;
    private DetailController mDetailController;
    private RequestController mRequestController;
    /**
     * Shown when the cursor has no rows and hidden otherwise; in the shown code it is updated only
     * by swapCursor.
     */
    private final View mEmptyView;

    public BlockListAdapter(Context context, View emptyView){
        mContext                    = context;
        mEmptyView                  = emptyView;
        mDetailController           = DetailController.getInstance();
        mRequestController          = RequestController.getInstance();
        // Stable ids come from getItemId's hash of the display number, which lets RecyclerView
        // keep rows matched across the many notifyDataSetChanged calls made when lookups finish.
        setHasStableIds(true);
    }

    @Override
    public BlockListAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A view is created only for a RecyclerView parent; any other parent gets null.
        if (parent instanceof RecyclerView) {
            int layoutId = R.layout.settings_block_list_item;

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);

            final BlockListAdapterViewHolder holder = new BlockListAdapterViewHolder(view);
            findAndCacheViews(holder);
            return holder;
        }

        return null;
    }

    /**
     * Wires the row's two click targets to the shared listener and tags the unblock icon and the
     * item view with the holder's ViewData, which the listener reads back with getTag. The holder
     * keeps the same ViewData object for its whole life, so values filled in by later binds are
     * seen by clicks.
     */
    private void findAndCacheViews(final BlockListAdapterViewHolder holder) {

        final View launcherView = holder.itemView.findViewById(R.id.primary_action_view);
        launcherView.setOnClickListener(mActionListener);

        final View unblockView = holder.itemView.findViewById(R.id.secondary_action_icon);
        final View itemView = holder.itemView;

        unblockView.setOnClickListener(mActionListener);
        unblockView.setTag(holder.mViewData);
        itemView.setTag(holder.mViewData);

    }

    @Override
    public void onBindViewHolder(final BlockListAdapterViewHolder holder, int position) {
        // The cursor must be non-null here; RecyclerView only binds when getItemCount is above
        // zero, and that needs a cursor.
        mCursor.moveToPosition(position);

        final String blockedUserNumber
                = mCursor.getString(mCursor.getColumnIndexOrThrow("display_phone_number"));

        holder.mNameView.setText(blockedUserNumber);
        // Cleared first so that a recycled row does not keep the previous number's second line
        // while the lookup is pending.
        holder.mNumberView.setText("");

        holder.mViewData.setPhoneNumber(blockedUserNumber);
        // The colour is keyed on the stored blocked number after Utilities adds a plus prefix, so
        // the same number gets the same colour on every bind.
        String phoneNumber = Utilities.addPlusToPhoneNo(mCursor.getString(mCursor.getColumnIndexOrThrow("blocked_phone_number")));
        int color = DetailController.getInstance().getAvatarChooserColor(phoneNumber);

        holder.mViewData.mAvatarHolder.mAvatarView.setVisibility(View.VISIBLE);
        holder.mViewData.mAvatarHolder.mAvatarView.setScaleType(ImageView.ScaleType.CENTER);
        holder.mViewData.mAvatarHolder.mAvatarView.setBackgroundColor(color);

        // A cache hit fills the row at once. A miss (null) starts a lookup and leaves the row
        // showing just the number until the reply fills the cache and rebinds.
        ContactModel contactModel = mDetailController.getBlockNameFromCache(blockedUserNumber);
        if (contactModel == null) {
            //make request for contact detail and fill view
            final RequestListener requestListener = new RequestListener<ContactModel>() {
                @Override
                public void onRequestComplete(Object response) {
                    ContactModel contactModel;
                    if (response != null && response instanceof ContactModel) {
                        contactModel = (ContactModel) response;
                        holder.mViewData.mEmailIds = contactModel.getEmailId();
                        holder.mViewData.mIsSpam = contactModel.isSpammer();
                    } else {
                        holder.mViewData.mEmailIds = null;
                        contactModel = new ContactModel();
                        contactModel.setPhoneNumber(blockedUserNumber);
                        contactModel.setContactDisplayName("");
                    }
                    updateBlockListUI(blockedUserNumber, contactModel);
                }

                @Override
                public void onResponseError(Object error) {
                    Logger.info("Contact detail request failed for Phone number : " + blockedUserNumber);
                    holder.mViewData.mEmailIds = null;
                    holder.mViewData.mIsSpam = false;
                    ContactModel contactModel = new ContactModel();
                    contactModel.setPhoneNumber(blockedUserNumber);
                    contactModel.setContactDisplayName("");
                    updateBlockListUI(blockedUserNumber, contactModel);
                }
            };

            RequestParam.Builder builder = new RequestParam.Builder(blockedUserNumber, RequestParam.REQUEST_DETAIL_PB_DB_NWK, requestListener);
            RequestParam requestParam = new RequestParam(builder);
            mRequestController.request(requestParam);
        } else {
            // Phone-book contacts show the name on top and the number below. Other numbers show
            // the number on top with any looked-up name beneath, and they keep the spam flag from
            // the model.
            holder.mViewData.mIsPhoneContact = contactModel.isPhoneBookContact();
            if (holder.mViewData.mIsPhoneContact) {
                // fill the contact detail on ui
                holder.mNumberView .setText(holder.mViewData.getPhoneNumber());
                holder.mViewData.mContactName = contactModel.getDisplayName();
                holder.mNameView .setText(holder.mViewData.mContactName);
                holder.mViewData.mIsSpam = false;
            } else {
                // fill the contact detail on ui
                holder.mNameView.setText(holder.mViewData.getPhoneNumber());
                holder.mViewData.mContactName = contactModel.getDisplayName();
                holder.mNumberView.setText(holder.mViewData.mContactName);
                holder.mViewData.mIsSpam = contactModel.isSpammer();
            }
        }
        // This runs in both branches; after a cache miss, contactModel is still null here, so the
        // thumbnail call gets null until the rebind supplies the cached model.
        holder.mViewData.mIsAvatarSet = DetailController.getInstance().setThumbnailForPhonebook(holder.mViewData.mAvatarHolder, contactModel, 0L, true);
    }

   /**
    * The cache write happens on whatever thread delivers the callback. notifyDataSetChanged is
    * posted to the UI thread because adapter notifications must run there.
    */
   private void updateBlockListUI(String blockedUserNumber, ContactModel contactModel) {
       mDetailController.addBlockNameIntoCache(blockedUserNumber, contactModel);
       Runnable runnable = new Runnable() {
           @Override
           public void run() {
               notifyDataSetChanged();
           }
       };

       App.getInstance().runOnUiThread(runnable);
    }

    @Override
    public int getItemCount() {
        if (null == mCursor) return 0;
        return mCursor.getCount();
    }

    /**
     * The old cursor is closed before the new one is taken, so a caller must not keep using a
     * cursor it handed over earlier. Passing null empties the list and shows the empty view.
     */
    public void swapCursor(Cursor c) {
        if (null != mCursor) {
            mCursor.close();
            mCursor = null;
        }

        mCursor = c;
        notifyDataSetChanged();

        mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public long getItemId(int position) {
        // The id is the String hashCode of the display number, widened to long, so a row keeps its
        // id when other rows are added or removed.
        mCursor.moveToPosition(position);

        final String displayPhoneNumber
                = mCursor.getString(mCursor.getColumnIndexOrThrow("display_phone_number"));
        return displayPhoneNumber.hashCode();
    }

    /**
     * Clicks are told apart by view id, either the unblock icon or the primary action area; any
     * other view id does nothing.
     */
    private final View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.secondary_action_icon) {
                //Unblock contact
                final ViewData contactData = (ViewData) v.getTag();
                BlockOrUnblockContactDataController controller = new BlockOrUnblockContactDataController();
                // A successful unblock sends the refresh broadcast so that BlockListScreen reloads
                // its cursor. On an error the callback does nothing, and the row stays in place.
                controller.blockOrUnblockContact(mContext, contactData.getPhoneNumber(),
                        2, new RequestListener<BlockedContactModel>() {
                            @Override
                            public void onRequestComplete(Object response) {
                                Intent refreshBlockList = new Intent("com.norlenia.action.refreshblocklist");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshBlockList);

                            }

                            @Override
                            public void onResponseError(Object error) {

                            }
                        });

            } else if (id == R.id.primary_action_view) {
                // The contact card opens only when this adapter is hosted by BlockListScreen. The
                // extras carry what the bind stored in the row's ViewData, and "caller" holds the
                // hosting activity's class name.
                if (mContext == null || !(mContext instanceof BlockListScreen)) {
                    return;
                }
                // Click on a contact item in the contacts list
                final ViewData contactData = (ViewData) v.getTag();
                final Intent intent = IntentFactory.getContactCardIntent(mContext);
                intent.putExtra("isPhoneBookContact", contactData.mIsPhoneContact);
                intent.putExtra("name", contactData.mContactName);
                intent.putExtra("number", contactData.getPhoneNumber());
                intent.putExtra("caller", mContext.getClass().getName());
                mContext.startActivity(intent);
            }
        }
    };
}
