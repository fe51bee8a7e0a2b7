/*
 * Builds a templated social post for a numeric post type and sends it through RequestController,
 * throttled by two stored timestamps. sendFBPost needs at least 10 minutes since the last post
 * attempt started and 6 hours since "lastsocialpost". After that it sends types 9 and 10
 * unconditionally and other types only when they differ from the last recorded type.
 * processFBPostRequest stamps the start time and dispatches to one builder per type. Each success
 * records the type and restarts the default-post alarm, while errors are ignored.
 */
package com.norlenia.socials;

import android.content.Context;
import android.graphics.Bitmap;

import com.norlenia.R;
import com.norlenia.android.receivers.FbPostDefaultAlarmService;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;

import java.util.ArrayList;

public class SocialPostMechanism 
{
	/**
	 * Used to resolve string resources and passed on to RequestController for each post.
	 */
	private Context mActivityContext;
	
	public SocialPostMechanism(Context context)
	{
		this.mActivityContext = context;
	}
	
	/**
	 * Example: an attempt started 5 minutes ago returns at once. One started 20 minutes ago, with
	 * the last processed post 7 hours back, sends type 3 unless 3 is the last recorded type.
	 */
	public void sendFBPost(byte postType)
	{
		if(!canSendFBPost())
			return;
		if(postType == 9 || 
				postType == 10)
		{
			processFBPostRequest(postType);
			return;
		}
		
		// The default of -1 matches no type, so the first post of any type passes. Stored types 1
		// to 8 fit in a byte unchanged.
		byte lastFbPostType =(byte) AppPreferences.getInt("last_fb_post_type", -1);
		
		if(lastFbPostType != postType)
			processFBPostRequest(postType);
	}
	
	public void processFBPostRequest(byte postType)
	{
		// Stamped before sending, so a failed post still blocks new attempts for 10 minutes. A
		// type with no case stamps the time and sends nothing.
		AppPreferences.putLong("last_social_post_start_time", System.currentTimeMillis());

		switch (postType) 
		{
		case 10:
			sendDefaultPost((byte) 10);
			break;
		case 9:
			sendDefaultPost((byte) 9);
			break;
		case 2:
			postOnRegistration();
			break;
		case 3:
			postOnSearch();
			break;
		case 4:
			postOnUnknownCallIdentification();
			break;
		case 1:
			postOnBlock();
			break;
		case 5:
			postOnHoodleShare();
			break;
		case 6:
			postOnNameSearch();
			break;
		case 7:
			postOnSpamSuggestion();
			break;
		case 8:
			postOnBlockCall();
			break;
		}
	}
	
	private boolean canSendFBPost()
	{
		long currentMillis = System.currentTimeMillis();
		// The limits are 600000 ms and 21600000 ms; both products fit in an int before being
		// compared with the long differences.
		long lastPostStartTime = AppPreferences.getLong("last_social_post_start_time");
		
		// check if last post request start time is more than 10 mins
		if(currentMillis-lastPostStartTime<10*60*1000)
			return false;
		
		// A different key and store from the start time read above; both checks must pass.
		long lastFBPostTime = HellowPreferences.getLong("lastsocialpost");
		
		// check if last post request processed more than 6 hours back
		if(currentMillis-lastFBPostTime<6*60*60*1000)
			return false;
		
		return true;
	}
	
	/**
	 * Each event builder follows one pattern: a title formatted with the first name, a shared
	 * caption and link, a fixed picture, and an event type equal to its case number. On success it
	 * records that number as the last type; on error nothing is stored, so the type stays
	 * eligible.
	 */
	private void postOnRegistration()
	{
			SocialPostObject socialObject=new SocialPostObject.Builder(
					mActivityContext.getString(R.string.register_post_title, User.getInstance().getFirstName()), 
					mActivityContext.getString(R.string.register_post_description))
					.caption(mActivityContext.getString(R.string.post_caption))
					.link("http://www.socialapp.example")
					.pictureUrl("http://static.media-host.example/app/fb/registration2.jpg")
					.eventType(2)
					.build();
			
			RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
			new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								2);
						resetFBPostAlarmService();
					}
			});
	}
	
	/**
	 * Type 3; its success blocks a repeat type 3 until another type succeeds.
	 */
	private void postOnSearch()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.search_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.search_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/name_search.jpg")
				.eventType(3)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								3);
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Type 4, recorded and alarm reset only on success.
	 */
	private void postOnUnknownCallIdentification()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.unknown_call_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.unknown_call_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/unknown_call.jpg")
				.eventType(4)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								4);
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Type 1; the same pattern with the block texts and picture.
	 */
	private void postOnBlock()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.block_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.block_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/block.jpg")
				.eventType(1)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								1);
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Not throttled and stamps no times. The title is a fixed string, the description is the first
	 * name, and the bitmap and tags are attached. The outcome goes only to the caller's listener,
	 * with no type recorded and no alarm reset.
	 */
	public void postOnShareHoodleAlbum(Bitmap bitmap, ArrayList<String> recipientsId, String caption, RequestListener<?> listener)
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.hoodle_post_title), 
				User.getInstance().getFirstName())
				.source(bitmap)
				.tags(recipientsId)
				.caption(caption)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,listener);
	}
	
	/**
	 * Type 5; the description string is shared by name with the album post's resources.
	 */
	private void postOnHoodleShare()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.hoodle_share_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.hoodle_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/hoodle2.jpg")
				.eventType(5)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								5);
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Type 6, a separate picture from the type 3 search post.
	 */
	private void postOnNameSearch()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.name_search_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.name_search_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/name_search1.jpg")
				.eventType(6)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								6);
						resetFBPostAlarmService();
					}
		});
	}
	
	
	/**
	 * Type 7; the same record-and-reset on success.
	 */
	private void postOnSpamSuggestion()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.spam_suggestion_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.spam_suggestion_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/spam.jpg")
				.eventType(7)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								7);
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Type 8, the last event type dispatched by processFBPostRequest.
	 */
	private void postOnBlockCall()
	{
		SocialPostObject socialObject=new SocialPostObject.Builder(
				mActivityContext.getString(R.string.block_call_post_title, User.getInstance().getFirstName()), 
				mActivityContext.getString(R.string.block_call_post_description))
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl("http://static.media-host.example/app/fb/block1.jpg")
				.eventType(8)
				.build();
		
		RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						AppPreferences.putInt("last_fb_post_type", 
								8);
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Type 9 selects the default1 title, description and picture; every other value, including 10,
	 * selects the default2 set.
	 */
	private void sendDefaultPost(final byte defaultPostType)
	{
		Logger.info("SocialPostMechanism sendDefaultPost :defaultPostType: "+defaultPostType);
		
		String postTitle;
		if(defaultPostType == 9)
			postTitle = mActivityContext.getString(R.string.default1_post_title, User.getInstance().getFirstName());
		else
			postTitle = mActivityContext.getString(R.string.default2_post_title, User.getInstance().getFirstName());
		
		String postDesc;
		if(defaultPostType == 9)
			postDesc = mActivityContext.getString(R.string.default1_post_description);
		else
			postDesc = mActivityContext.getString(R.string.default2_post_description);
		
		String pictureUrl;
		if(defaultPostType == 9)
			pictureUrl = "http://static.media-host.example/app/fb/hoodle.jpg";
		else
			pictureUrl = "http://static.media-host.example/app/fb/registration.jpg";
		
		SocialPostObject socialObject=new SocialPostObject.Builder(
				postTitle, 
				postDesc)
				.caption(mActivityContext.getString(R.string.post_caption))
				.link("http://www.socialapp.example")
				.pictureUrl(pictureUrl)
				.eventType(defaultPostType)
				.build();
		
				RequestController.getInstance().postOnSocialNetwork(mActivityContext, socialObject,
				new RequestListener<Object>() {

					@Override
					public void onResponseError(Object result) {
					}

					@Override
					public void onRequestComplete(Object result) {
						// A type 9 success stores only the default marker, leaving the last event
						// type in place. A type 10 success removes both keys, so the repeat check
						// in sendFBPost passes for any type afterwards.
						if(defaultPostType == 9)
						{
							AppPreferences.putInt("last_default_fb_post_type", defaultPostType);
						}
						else
						{
							// After the second default post, clear the stored post types
							AppPreferences.removeKey("last_default_fb_post_type");
							AppPreferences.removeKey("last_fb_post_type");
						}
						
						resetFBPostAlarmService();
					}
		});
	}
	
	/**
	 * Runs after every successful templated post, default ones included, cancelling and then
	 * registering the default-post alarm on a new service instance.
	 */
	private void resetFBPostAlarmService()
	{
		// Restart the alarm for the default post
		FbPostDefaultAlarmService fbPostDefaultAlarmService= new FbPostDefaultAlarmService();
		fbPostDefaultAlarmService.cancelAlarmForDefaultFBPost();
		fbPostDefaultAlarmService.registerAlarmForDefaultFBPost();
	}
}
