/*
 * Collects friends from LinkedIn, Google+ and Facebook into one map, then matches them against
 * phonebook contacts that have a phone number. Each network is read only when its session is
 * connected. A read session is opened first when needed, and the thread blocks up to ten minutes
 * per network for the token callback. If any friends were found, the listener gets the map
 * returned by the Facebook provider's getMatchFriendList; otherwise it gets the empty friends map.
 * The context is cast to Activity for Google+ and Facebook, so it has to be one.
 */
package com.norlenia.request;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.norlenia.App;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.BaseCommunity.SessionStateType;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.GoogleProvider;
import com.norlenia.socials.LinkedInProvider;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.phonebook.PhonebookQuery;

import java.util.HashMap;
import java.util.Map;

public class SocialMatchRequest extends Request{

	private Context mContext=null;

	public SocialMatchRequest(Context context,RequestListener<?> listener) {
		super(listener);
		mContext=context;
	}

	private void waitForSessinOpen(Object object) {
	    synchronized (object) {
	        try {
	            // 600000 ms is ten minutes; on timeout the caller checks the session again and
	            // skips this network if it is still closed.
	            object.wait(600000);
	        } catch (InterruptedException e) {
	            // Interruption is only logged; catching it clears the thread's interrupt status.
	            e.printStackTrace();
	        }
	    }
	}

	private void getAndfillToFriendsList(final BaseCommunity communityObject, Map<String,UserSocialProfile> friendList)
	{
	    final Object waitForSession = new Object();
	    // Set under the lock by either callback, so a token that arrives before the wait begins is
	    // not waited for.
	    final boolean[] sessionDone = {false};
	    // Every network is asked for a read session.
	    SessionStateType sessionType = SessionStateType.STATE_READ;
	    if(communityObject.isSessionConnected()){
	        if(!communityObject.isSessionOpened(sessionType))
	        {
	            communityObject.openCommunitySession(new BaseCommunity.AccessTokenListener() {

	                @Override
	                public void onLoadError() {
	                    synchronized (waitForSession) {
	                        sessionDone[0] = true;
	                        waitForSession.notifyAll();
	                    }
	                }

	                @Override
	                public void onLoadComplete(String myToken) {
	                    //notifyAll must be called while holding this object's monitor
	                    synchronized (waitForSession) {
	                        sessionDone[0] = true;
	                        waitForSession.notifyAll();
	                    }
	                }
	            }, sessionType);
	            // If the callback has already fired, the wait is skipped.
	            synchronized (waitForSession) {
	                if (!sessionDone[0]) {
	                    waitForSessinOpen(waitForSession);
	                }
	            }
	        }

	        // Friends go into the one map passed in, so all three networks fill the same map.
	        if(communityObject.isSessionOpened(sessionType)){

	            //Get the friends Map by querying from community.
	            communityObject.getSocialFriendList(friendList);
	        }
	    }
	}

	@Override
    public void execute() {
		boolean isMatchRequired=false;
	    Map<String,UserSocialProfile> socialFriendsMap = new HashMap<String,UserSocialProfile>();
	    Map<String,UserSocialProfile> matchedFriendsMap = new HashMap<String,UserSocialProfile>();

	    //Get LinkedIn friends
	    getAndfillToFriendsList(new LinkedInProvider(mContext),socialFriendsMap);

	    //Get Google friends
	    getAndfillToFriendsList(new GoogleProvider((Activity)mContext),socialFriendsMap);

	    //Get Facebook friends
	    BaseCommunity instanceCmnty = FacebookProvider.getInstance((Activity)mContext);
	    // The Facebook instance is kept in a variable because its getMatchFriendList later matches
	    // the friends of all three networks.
	    getAndfillToFriendsList(instanceCmnty,socialFriendsMap);

	    // Matching runs only when at least one friend was found; the query selects contacts whose
	    // has_phone_number is 1, using the upload projection and sync sort order from
	    // PhonebookQuery.
	    if(socialFriendsMap.size() > 0){
	    	isMatchRequired=true;
	    	String [] projection = PhonebookQuery.UPLOAD_PROJECTION;
			String selection = "has_phone_number = ?";
			String[] selectionArgs = {String.valueOf(1)};

			String sortOrder = PhonebookQuery.SYNC_SORT_ORDER;

			Cursor cursor = App.getInstance().getContentResolver().query(PhonebookQuery.CONTENT_URI, projection,
					selection, selectionArgs, sortOrder);
			
			//Match phonebook contacts with the social friends
			if(cursor!=null)
			{
	    		// With a null cursor, matchedFriendsMap stays the empty map made above and that
	    		// empty map is reported, not the friends found.
	    		matchedFriendsMap = instanceCmnty.getMatchFriendList(socialFriendsMap, cursor);
			}
	    }
	    // isMatchRequired follows the size check above: true sends the matched map, false the
	    // empty friends map.
	    if(isMatchRequired)
	    	listener.onRequestComplete(matchedFriendsMap);
	    else
	    	listener.onRequestComplete(socialFriendsMap);
    }
}
