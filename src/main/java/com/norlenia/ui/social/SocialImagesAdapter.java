package com.norlenia.ui.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.SyncPhonebookModel;

import java.util.ArrayList;

/**
 * Adapter for the Social GridView
 */
public class SocialImagesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Arraylist that holds all the items for the gridview
	 */
	private final ArrayList<SyncPhonebookModel> mSocialImagesList;
	
	/**
	 * Default constructor - initializes context, arraylist and inflater
	 * @param context
	 */
	public SocialImagesAdapter(Context context) {
		mContext = context;
		mSocialImagesList = new ArrayList<SyncPhonebookModel>();
		mInflater = (LayoutInflater) 
				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Adds passed on SyncPhonebookModel to the arraylist of items and notifies
	 * data set changes
	 * @param social
	 *            SyncPhonebookModel object to add
	 */
	public void addItem(final SyncPhonebookModel social) {
		// The list changes on the UI thread together with the notification, so this may be called
		// off it.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mSocialImagesList.add(social);
				notifyDataSetChanged();
			}
		};
		App.getInstance().runOnUiThread(runnable);
	}
	
	/**
	 * The match ignores case, and only the first match is removed. An unknown id changes nothing.
	 * This notifies directly, so call it on the UI thread.
	 */
	public void removeItem(String contactId){
		int removeIndex = -1;
		for(int i = 0; i < mSocialImagesList.size(); i++){
			if(mSocialImagesList.get(i).mContactId.equalsIgnoreCase(contactId)){
				removeIndex = i;
				break;
			}
		}
		if(removeIndex != -1){
			this.mSocialImagesList.remove(removeIndex);
			notifyDataSetChanged();
		}
	}
	/**
	@return number of items in the arraylist
	*/
	@Override
	public int getCount() {
		return mSocialImagesList.size();
	}

	/**
	 * @param position
	 *            of the item
	 * @return object corresponding to the position passed on
	 */
	@Override
	public Object getItem(int position) {
		return mSocialImagesList.get(position);
	}

	/**
	 * @param position
	 *            of the item
	 * @return always 0
	 */
	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.social_images_grid_item,
					null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.grid_item_image);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Bitmap socialImageBitmap = mSocialImagesList.get(position).mAvatarBitmap;

		// Only the last added image fades in
		if(position  == mSocialImagesList.size() - 1){
			// Each rebind of the last cell builds a new transition, so its fade replays, for
			// example after scrolling.
			setSocialImage(holder.imageView,socialImageBitmap);
		}else{
			holder.imageView.setImageBitmap(socialImageBitmap);
		}
		return convertView;
	}
	
	/**
	 * holder class, stores the references of the UI for each layout
	 */
	private static class Holder {
		ImageView imageView;
	}
	
	/**
	 * In milliseconds.
	 */
	private static final int FADE_TRANSITION_DURATION = 400;
	private void setSocialImage(ImageView imageView, Bitmap imageBitmap) {

		// Layer 0 is the silhouette and layer 1 is the bitmap. With cross-fade on, the silhouette
		// fades out while the bitmap fades in.
		Drawable[] drawables = new Drawable[2];
		drawables[0] = mContext.getResources().getDrawable(
				R.drawable.calllog_avatar_silhouette);
		drawables[1] = new BitmapDrawable(mContext.getResources(), imageBitmap);

		TransitionDrawable drawable = new TransitionDrawable(drawables);
		imageView.setImageDrawable(drawable);
		drawable.setCrossFadeEnabled(true);
		drawable.startTransition(FADE_TRANSITION_DURATION);
	
	}
	
	/**
	 * Call this method to clear the list and update the display
	 */
	public void clearAll(){
		// The list empties on the UI thread together with the refresh, as in addItem.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mSocialImagesList.clear();
				notifyDataSetChanged();
			}
		};
		App.getInstance().runOnUiThread(runnable);
	}
}
