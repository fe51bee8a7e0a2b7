/*
 * Fills the community contract with no behaviour: both session checks return false, the picture
 * lookup returns null, delinking returns false, and the other methods return without acting.
 */
package com.norlenia.socials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlenia.request.RequestListener;

import java.util.Map;

public class LinkedInProvider extends BaseCommunity {

	public LinkedInProvider(Context context) {
		super(context);
	}

	@Override
	public void openCommunitySession(AccessTokenListener listener, SessionStateType type) {

	}

	/**
	 * With both session checks false, callers always see this community as neither connected nor
	 * open.
	 */
	@Override
	public boolean isSessionConnected() {
		return false;
	}

	@Override
	public boolean isSessionOpened(SessionStateType type) {
		return false;
	}

	/**
	 * The listener is never called, so a caller gets neither a profile nor an error.
	 */
	@Override
	public void getUserSocialProfile(UserProfileListener listener) {
	}

	@Override
	public void publishEventFeed(SocialPostObject socialPostObject) {

	}

	@Override
	public void getSocialFriendList(Map<String, UserSocialProfile> friendList) {

	}

	@Override
	public String getFriendProfilePictureUrl(String userID) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {

	}

	@Override
	public void publishAlbum(SocialPostObject socialObject, RequestListener<?> listener) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * this method is to delink the community the user has authenticated
	 */
	@Override
	public boolean delinkCommunity() {
		// Returns false, as the Google provider does when it had no connected client to clear.
		return false;
	}
}
