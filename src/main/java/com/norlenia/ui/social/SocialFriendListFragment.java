/*
 * Shows a searchable list of social friends inside a host activity, which must implement
 * OnfriendeSelectedListener and, for the loader, be a SocialFriendListScreen. onAttach keeps the
 * activity as the listener. onCreateView inflates the layout, shows the listener's image and
 * leaves the search box disabled. onActivityCreated builds the FriendListAdapter around the
 * listener's selected-friend map and starts the loader. When onLoadFinished receives data, it
 * reveals the list once per view, enables search if any friends came back, and passes the map to
 * the adapter, while each edit in the search box re-filters that adapter.
 */
package com.norlenia.ui.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlenia.R;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.ui.common.BackScrollManager;

import java.util.HashMap;
import java.util.Map;

public class SocialFriendListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Map<String, UserSocialProfile>> {

	/**
	 * getLoaderId returns this id, so initLoader and getFriendListLoader address the same loader.
	 */
	private static int FRIEND_LIST_LOADER_ID = 1;

	private OnfriendeSelectedListener mFriendselectorListener;
	/**
	 * Whether the loading panel has been swapped for the list. onCreateView resets it to false, so
	 * each newly created view gets its own reveal.
	 */
	private boolean isfriendListShown;
	private LinearLayout mLoadingContainer;
	private LinearLayout mListContainer;
	private EditText mSearchBox;
	private ImageView mHoodleImageView;

	private Bitmap mHoodleImage;

	private FriendListAdapter mAdapter;

	/**
	 * Interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be
	 * communicated to the activity and potentially other fragments
	 * contained in that activity.
	 */
	public interface OnfriendeSelectedListener {
		public HashMap<String, UserSocialProfile> getSelectedfriendList();
		public void updateSelectedFriendList(
				HashMap<String, UserSocialProfile> mSelectedFriendList);
		Bitmap getHoodleImage();
	}

	public SocialFriendListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mFriendselectorListener = (OnfriendeSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnfriendeSelectedListener");
		}
	}
	
	/**
	 * Root of the inflated layout. bindWithBackScrollManager looks up the header views inside it.
	 */
	View view=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.social_friendlist, container,
				false);
        
		mLoadingContainer = (LinearLayout) view
				.findViewById(R.id.loadingContainer);
		mListContainer = (LinearLayout) view
				.findViewById(R.id.friend_list_Container);
		
		mSearchBox=(EditText) view
				.findViewById(R.id.search_box);
		
		mSearchBox.setHintTextColor(getResources().getColor(R.color.phone_number_hint_color));
		mHoodleImageView = (ImageView) view
				.findViewById(R.id.hoodle_image_view);
		
		// onAttach runs before onCreateView, so the listener is already assigned here. A null
		// image leaves the image view as the layout defines it.
		mHoodleImage= mFriendselectorListener.getHoodleImage();
		 
		mSearchBox.addTextChangedListener(filterTextWatcher);
		
		if(mHoodleImage != null){
			mHoodleImageView.setImageBitmap(mHoodleImage);
		}
		// The search box stays disabled until onLoadFinished receives a non-empty map.
		mSearchBox.setEnabled(false);
		isfriendListShown = false;
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter receives the listener, the map returned by getSelectedfriendList and the
		// search box.
		mAdapter = new FriendListAdapter(getActivity(), mFriendselectorListener,
				mFriendselectorListener
							.getSelectedfriendList(), mSearchBox);

		setListAdapter(mAdapter);
		
		// The LoaderManager reconnects to an existing loader with this id, or calls onCreateLoader
		// to make a new one.
		getLoaderManager().initLoader(getLoaderId(), null, this);

	}

	@Override
	public Loader<Map<String, UserSocialProfile>> onCreateLoader(int id,
			Bundle args) {
		// The host activity is cast to SocialFriendListScreen, so a host that only implements the
		// listener would throw ClassCastException here. forceLoad starts loading at once.
		FriendListLoader loader = new FriendListLoader(getActivity(),
				((SocialFriendListScreen)getActivity()).mFacebookProvider);
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Map<String, UserSocialProfile>> loader,
			Map<String, UserSocialProfile> hashMap) {
			
		// The reveal runs once per view. If the activity is gone or finishing, the flag stays false and the
		// next delivery tries again.
		if (!isfriendListShown) {
			Activity activity = getActivity();
			if (activity != null && mLoadingContainer != null && mListContainer != null) {
				if (!activity.isFinishing()) {
					mLoadingContainer.startAnimation(AnimationUtils
							.loadAnimation(activity, android.R.anim.fade_out));
					bindWithBackScrollManager();
					mListContainer.setVisibility(View.VISIBLE);
					mLoadingContainer.setVisibility(View.GONE);
					isfriendListShown = true;
				}
			}
		}
		// A null or empty result keeps search disabled, but the adapter still receives that map.
		if (hashMap != null && !hashMap.isEmpty()) {
			
			mSearchBox.setEnabled(true);
		}
		mAdapter.updateFriendList(hashMap);
	};

	@Override
	public void onLoaderReset(Loader<Map<String, UserSocialProfile>> arg0) {
		// The adapter's current data is invalidated when the loader is reset.
		mAdapter.notifyDataSetInvalidated();
	}

	public FriendListLoader getFriendListLoader() {
		// LoaderManager.getLoader returns null when no loader with this id exists.
		return (FriendListLoader) getLoaderManager().<Map<String, UserSocialProfile>>getLoader(getLoaderId());
	}

	private int getLoaderId() {
		return FRIEND_LIST_LOADER_ID;
	}
	
	@SuppressLint("NewApi")
	private void bindWithBackScrollManager () {
		BackScrollManager.bind(new BackScrollManager.ScrollableHeader() {
			
			// Both header views are looked up once, when bind receives this object.
			private View mControls = view.findViewById(R.id.hoodle_view_container);
			private View mContactDetail = view.findViewById(R.id.hoodle_description_layout);
			
			@Override
			public void setOffset(int offset) {
				// Moves the header container up by the scroll offset.
				mControls.setY(-offset);
			}
			
			@Override
			public int getMaximumScrollableHeaderOffset() {
				// The limit is the image height minus the description height; for example, a 600
				// px image and a 150 px description give 450.
				return mHoodleImageView.getHeight() - mContactDetail.getHeight();
			}

			@Override
			public void onLoadMore() {
			}
		}, getListView());
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
	        int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before,
	        int count) {
	    	// The adapter's filter is run again with the whole current text, not only the changed
	    	// part.
	    	mAdapter.getFilter().filter(s);
	    }

	};
	
}
