/*
 * Loads a map of social profiles in the background, returning the copy cached in App when it is
 * non-empty. Otherwise it uses the provider's session, opening it first if needed and blocking up
 * to a minute for the open callback. Only a FacebookProvider yields friends; any other provider,
 * or a session that stays closed, gives an empty map.
 */
package com.norlenia.ui.social;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.format.DateUtils;

import com.norlenia.App;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.UserSocialProfile;

import java.util.HashMap;
import java.util.Map;

public class FriendListLoader extends AsyncTaskLoader<Map<String, UserSocialProfile>> {
	
	private BaseCommunity mSocialProvider;
	/**
	 * Written by the session callback thread and read by the loader thread; it is reset before
	 * opening so a callback that fires before the wait begins is not missed.
	 */
	private volatile boolean mSessionCallbackDone;

	public FriendListLoader(Context context,BaseCommunity socialProvider) {
		super(context);
		mSocialProvider = socialProvider;
	}

	@Override
	public Map<String, UserSocialProfile> loadInBackground() {
		return fetchfacebookFriendList();
	}

	
	private Map<String, UserSocialProfile> fetchfacebookFriendList() {
		HashMap<String, UserSocialProfile> userSet  = App.getInstance().getfriendListData();
		if(userSet != null && !userSet.isEmpty()){
			return userSet;
		}
		
		BaseCommunity.SessionStateType defaultPermissionsType = BaseCommunity.SessionStateType.STATE_READ_WRITE;
		userSet = new HashMap<String, UserSocialProfile>();
		final Object waitForSession = new Object();
		
		if(mSocialProvider.isSessionConnected() && 
		  (mSocialProvider.isSessionOpened(defaultPermissionsType))){
			
			if(mSocialProvider instanceof FacebookProvider){
				userSet = ((FacebookProvider)mSocialProvider).getAllFriendList();
			}
			// The result is cached even when empty, in which case the next load fetches again.
			App.getInstance().setfriendListData(userSet);
		}
		else{
			
			mSessionCallbackDone = false;
			mSocialProvider.openCommunitySession(new BaseCommunity.AccessTokenListener() {
				
				@Override
				public void onLoadError() {
					synchronized (waitForSession) {
						mSessionCallbackDone = true;
						waitForSession.notifyAll();
					}
				}
				
				@Override
				public void onLoadComplete(String token) {
		
					synchronized (waitForSession) {
						mSessionCallbackDone = true;
						waitForSession.notifyAll();
					}
				}
			}, defaultPermissionsType);
			waitForSessinOpen(waitForSession);		
			if(mSocialProvider.isSessionOpened(defaultPermissionsType)){
				if(mSocialProvider instanceof FacebookProvider){
					userSet = ((FacebookProvider)mSocialProvider).getAllFriendList();
					App.getInstance().setfriendListData(userSet);
				}
			}
		}	
		return userSet;
	}
	
	/**
	 * Blocks the current thread until the session opens or a minute passes.
	 */
	private void waitForSessinOpen(final Object waitForSession) {

		synchronized (waitForSession) {
			try {
				// The flag is checked while holding the lock the callback notifies on, so a
				// callback cannot slip in between the check and the wait.
				if (!mSessionCallbackDone) {
					// Either callback, error or success, ends the wait; the session state is
					// checked afterwards to tell them apart.
					waitForSession.wait(DateUtils.MINUTE_IN_MILLIS);
				}
			} catch (InterruptedException e) {
				// An interrupt only logs, after which the loader goes on to check the session as
				// if the wait had ended.
				e.printStackTrace();
			}
		}
	}

	
	

}
