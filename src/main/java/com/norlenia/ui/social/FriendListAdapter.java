/*
 * Supplies a list view with a header row followed by one checkbox row per social profile, and
 * narrows those rows by a typed prefix. updateFriendList takes a map of profiles and sorts the
 * selected ones and the rest separately, with the selected block first. It stores that order in
 * mFriendList and mfilteredData under mLock, then posts notifyDataSetChanged to the UI thread.
 * Checking a row adds the profile to the selection map, reports it to the listener, rebuilds the
 * list and clears the search box; unchecking removes it and reports. ItemsFilter matches against
 * mFriendList on a worker thread and swaps the matches into mfilteredData on publish.
 */
package com.norlenia.ui.social;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.socials.UserSocialProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class FriendListAdapter extends BaseAdapter implements Filterable, ListAdapter {
	
	/**
	 * Holds the map most recently given to updateFriendList, so a checkbox click can rebuild the
	 * list from it; by then it contains the selected entries again.
	 */
	Map<String, UserSocialProfile> mOriginalfriendList ;
	ImageLoader imageLoader;
	private EditText  mSearchBox;
	private ItemsFilter mFilter;
	/**
	 * Keyed by user id; it is the caller's own map when the constructor receives a non-empty one,
	 * otherwise it stays null until the first check creates it.
	 */
	private HashMap<String, UserSocialProfile> mSelectedFriendList ;
	/**
	 * Guards the contents of mFriendList and mfilteredData between updateFriendList and the
	 * filter's worker thread.
	 */
	private final Object mLock = new Object();	
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_HISTORY_ITEM = 1;
	
    // items currently shown; filtering searches mFriendList and replaces this list
    private ArrayList<UserSocialProfile> mfilteredData = new ArrayList<UserSocialProfile>();
    private ArrayList<UserSocialProfile> mFriendList = new ArrayList<UserSocialProfile>();
		
	/**
	 * Orders by toString ignoring case, so "bob" sorts before "Carl".
	 */
	Comparator<UserSocialProfile> ALPHABETICAL_ORDER = new Comparator<UserSocialProfile>() {
        public int compare(UserSocialProfile object1, UserSocialProfile object2) {
            return String.CASE_INSENSITIVE_ORDER.compare(object1.toString(), object2.toString());
        }
	};
	
	/*
	 * Moves focus from the header to the view container
	 */
	private View.OnFocusChangeListener mHeaderFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(hasFocus){
				View decoy =((FragmentActivity)mContext).findViewById(R.id.hoodle_view_container);
				decoy.requestFocus();			
			}
		}
	};
    
    
    private LayoutInflater mLayoutInflater  ;
    private Context mContext;
    private SocialFriendListFragment.OnfriendeSelectedListener mFriendeSelectedListener ;
	
	public FriendListAdapter( Context context,SocialFriendListFragment.OnfriendeSelectedListener friendeSelectedListener, 
							  HashMap<String, UserSocialProfile> selectedFriendList,
							  EditText searchBox) {
		mSearchBox=searchBox;
		mContext = context ;
		mFriendeSelectedListener = friendeSelectedListener;
		mLayoutInflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = AppRequestQueue.getInstance().getImageLoader();
		// A null or empty map is not kept, so an empty caller map is never shared or written to.
		if( selectedFriendList!=null && !selectedFriendList.isEmpty())
		mSelectedFriendList = selectedFriendList;
	}

	@Override
	public int getCount() {
        // An empty list gives 0 so no lone header is shown; three profiles give 4, one header plus
        // three rows.
        int count =0;
        if (mfilteredData != null) {
            count = mfilteredData.size();
            if(count > 0 ){
                count+=1;//header view count
            }
        }
        return count;
	}

	@Override
	public Object getItem(int position) {		
        if (mfilteredData == null || mfilteredData.size() <= position) {
            return null;
        }
        return mfilteredData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private String getUrl(String userId){
		StringBuffer url = new StringBuffer();
		url = url.append("http://graph.facebook.com/").append(userId).append("/picture?type=normal");
		return url.toString();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // The header is inflated anew on each call rather than reused from convertView.
        if (position == 0) {
        	//show header and return
        	View view = mLayoutInflater.inflate(R.layout.social_friend_list_header, parent, false);
            view.setFocusable(true);
            view.setOnFocusChangeListener(mHeaderFocusChangeListener);
        	return view;
        }
		View cview = convertView;
        // getItemViewType keeps header and row views in separate recycle pools, so a recycled
        // convertView here is a row that already carries its holder tag.
        if (convertView == null) {
        	cview = newStandAloneView(parent, getItem((position - 1)));
        }
        if(imageLoader == null)
    		imageLoader = AppRequestQueue.getInstance().getImageLoader();
        SocialFriendListItemViews cachedViews = (SocialFriendListItemViews) cview.getTag();		
		// Row positions are shifted by the header, so position 1 shows mfilteredData index 0.
		UserSocialProfile item = mfilteredData.get(position - 1);
        cachedViews.mNameView.setText(item.getDisplayName());
        cachedViews.mAvatarView.setImageUrl(item.getAvatarUrl(), imageLoader);
		cachedViews.mCheckboxView.setTag(item);
        // A recycled row may still be checked for its previous profile, so it is cleared before
        // the selection lookup below sets it again.
        cachedViews.mCheckboxView.setChecked(false);
        cachedViews.mCheckboxView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The profile is read from the tag because a recycled checkbox is rebound to a
				// different profile on each getView.
				UserSocialProfile item  = (UserSocialProfile) v.getTag();
				if(((CheckBox)v).isChecked()){
					addToSelectedFriendList(item);
					// Rebuilding moves the newly checked profile into the sorted selected block at
					// the top, and clearing the search box then shows the full list.
					updateFriendList(mOriginalfriendList);
					mSearchBox.setText("");
				}
				else{
					removeFromSelectedFriendList(item);
				}
			}
		});
        if(mSelectedFriendList !=null && mSelectedFriendList.size()>0){
            // Checked state comes from the selection map, so it survives scrolling and rebuilding.
            if(mSelectedFriendList.get(item.getUserId()) !=null){
            	cachedViews.mCheckboxView.setChecked(true);
            }
        }

		return cview;
	}
	
	public void addToSelectedFriendList(UserSocialProfile item){
		if(mSelectedFriendList == null){
			mSelectedFriendList = new HashMap<String, UserSocialProfile>();
		}
		// A user id already present keeps its first entry; the listener is still told, and it
		// always receives the live map, not a copy.
		if(mSelectedFriendList.get(item.getUserId()) == null){
			mSelectedFriendList.put(item.getUserId(), item);
		}
		mFriendeSelectedListener.updateSelectedFriendList(mSelectedFriendList);		
	}
	
	
	public void removeFromSelectedFriendList(UserSocialProfile item){

		// With no map yet there is nothing to remove, and the listener is not called.
		if(mSelectedFriendList == null){
			return;
		}
		
		if(mSelectedFriendList.get(item.getUserId()) != null){
			mSelectedFriendList.remove(item.getUserId());
		}
		mFriendeSelectedListener.updateSelectedFriendList(mSelectedFriendList);		
	}
	
	
	protected View newStandAloneView(ViewGroup parent, Object neededForQueries) {
		// Each new row gets its child views looked up once and stored as the view's tag for
		// getView to reuse.
		View view = mLayoutInflater.inflate(R.layout.social_friend_list_item, parent, false);		
		findAndCacheViews(view);
		return view;
	}
	
	private void findAndCacheViews(View view) {
		SocialFriendListItemViews views = SocialFriendListItemViews.fromView(view);
		view.setTag(views);
	}
	
	/**
	 * Caches the avatar, name and checkbox views of one row so getView avoids repeated
	 * findViewById calls.
	 */
	private static final class SocialFriendListItemViews {		
		NetworkImageView mAvatarView;
		TextView mNameView;
		CheckBox mCheckboxView;
		public SocialFriendListItemViews(NetworkImageView mAvatarView, TextView mNameView, CheckBox mCheckboxView) {
			super();
			this.mAvatarView = mAvatarView;
			this.mNameView = mNameView;
			this.mCheckboxView = mCheckboxView;
		}
		
        public static SocialFriendListItemViews fromView(View view) {
        	return new SocialFriendListItemViews(
        			(NetworkImageView) view.findViewById(R.id.contact_avatar),
        			(TextView) view.findViewById(R.id.contact_name),
        			(CheckBox) view.findViewById(R.id.friend_selected)
        			);
        }
		
		
	}
	
	public void updateFriendList(Map<String, UserSocialProfile> friendList){
		// A null or empty map leaves both lists unchanged, though a redraw is still posted below.
		if(friendList != null && !friendList.isEmpty()){
			mOriginalfriendList = friendList;		
			if(mSelectedFriendList != null && !mSelectedFriendList.isEmpty()){
				Iterator<String> itr = mSelectedFriendList.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					// This edits the caller's map: selected ids are removed so they are not listed
					// twice, then put back after sorting.
					friendList.remove(key);
				}
			}
			
			ArrayList<UserSocialProfile> list = new ArrayList<UserSocialProfile>();
			
			if(!friendList.isEmpty()){
				Collection<UserSocialProfile> values = friendList.values();
				list = new ArrayList<UserSocialProfile>(values) ;
				Collections.sort(list, ALPHABETICAL_ORDER); 
			}
			
			if(mSelectedFriendList != null && !mSelectedFriendList.isEmpty()){
				ArrayList<UserSocialProfile> selectedFriendList = new ArrayList<UserSocialProfile>(mSelectedFriendList.values());
				Collections.sort(selectedFriendList, ALPHABETICAL_ORDER);
				// With unselected {Dan, amy} and selected {Zoe}, the list becomes [Zoe, amy, Dan];
				// selected profiles come first even if the input map lacked them.
				list.addAll(0, selectedFriendList);
				friendList.putAll(mSelectedFriendList);
			}
			
			synchronized (mLock) {
				mFriendList.clear();
				mFriendList.addAll(list);			
				if(mfilteredData != null){
					mfilteredData.clear();
					mfilteredData.addAll(list);
				}
			}
		}
		
			// notifyDataSetChanged is posted through App to the UI thread because this method may
			// be called from another thread.
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					FriendListAdapter.this.notifyDataSetChanged();
				}
			};
			App.getInstance().runOnUiThread(runnable);
	}
	
	  @Override
	    public Filter getFilter() {
	        // One filter instance is created lazily and returned on every later call.
	        if (mFilter == null) {
	            mFilter = new ItemsFilter();
	        }

	        return mFilter;
	    }

	  @Override
	    public int getViewTypeCount() {
	        return 2;
	    }
	  
	    @Override
	    public int getItemViewType(int position) {
	        // Only position 0 is the header; every other position is a friend row.
	        switch (position) {
	            case 0:
	                return VIEW_TYPE_HEADER;
	            default:
	                return VIEW_TYPE_HISTORY_ITEM;
	        }
	    }
	    
    private class ItemsFilter extends Filter {
    	
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();
            if (mfilteredData == null && mFriendList != null && mFriendList.size() > 0) {
                synchronized (mLock) {
                    mfilteredData = mFriendList;
                }
            }           
            if (prefix == null || prefix.length() == 0)
            {
                synchronized (mLock) {
                    results.values = mFriendList;
                    results.count = mFriendList.size();
                }
            }
            else {
                // Matching lowercases both sides with Locale.US, so prefix "An" matches "Anna" and
                // "andrew" but not "Bo Anders".
                String prefixString = prefix.toString().toLowerCase(Locale.US);

                final ArrayList<UserSocialProfile> friends;
                synchronized (mLock) {
                    friends = new ArrayList<UserSocialProfile>(mFriendList);
                }
                final int count = friends.size();
                final ArrayList<UserSocialProfile> newArray = new ArrayList<UserSocialProfile>(count);

                for (int i = 0; i < count; i++) {
                	UserSocialProfile item = friends.get(i);
                    if (item.toString().toLowerCase(Locale.US).startsWith(prefixString)) {
                        newArray.add(item);
                    }

                    results.values = newArray;
                    results.count = newArray.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; a zero count invalidates the list instead of just refreshing
            // it.
            mfilteredData = (ArrayList<UserSocialProfile>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Completion text uses the display name, while matching above uses toString.
            return ((UserSocialProfile) resultValue).getDisplayName();
        }
    }



}
