/*
 * Wraps Facebook SDK login and Graph API calls for the app's social features. One CallbackManager
 * and the shared LoginManager route every login result into an inner LoginCallback. That
 * callback's flags drive a two-step flow: read permissions first, then optionally publish
 * permissions, ending with the token stored under "facebook_state" and passed to an
 * AccessTokenListener. Callers must set the hosting Activity or Fragment and forward
 * onActivityResult, or login dialogs never start or never report back. The other methods use the
 * current access token to load the user's profile and avatar, page taggable friends into
 * caller-owned maps, and post to the feed or photos, reporting through listeners.
 */
package com.norlenia.socials;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.norlenia.logger.Logger;
import com.norlenia.model.TaggableFriend;
import com.norlenia.model.TaggableFriendsWrapper;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.Constants;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance login state in mLoginCallback; the Graph helpers are stateless apart from
 * reading the SDK's current access token.
 */
class FacebookSessionManager {

    private static final String TAG = "FacebookSessionManager";
    private final CallbackManager mCallbackManager;
    private final LoginManager mLoginManager;
    private final LoginCallback mLoginCallback;
    /**
     * Graph field names, requested together by getUserSocialProfile and read back from its /me
     * response.
     */
    private final String PROFILE_ID="id";
    private final String PROFILE_FIRST_NAME="first_name";

    private final String PROFILE_LAST_NAME="last_name";
    private final String PROFILE_GENDER="gender";

    /**
     * Host used to launch permission dialogs; only Activity or support Fragment instances take
     * effect, and any other value (including null) makes permission requests do nothing.
     */
    private Object mActivityOrFragment;

    /**
     * Registers the callback once, so every login outcome passed through onActivityResult lands in
     * mLoginCallback. With no current token, the callback is armed so that the first successful
     * read login is followed by a publish-permission request, even when the caller only asked for
     * a basic login.
     */
    public FacebookSessionManager(final BaseCommunity.AccessTokenListener accessTokenListener) {
        mCallbackManager=CallbackManager.Factory.create();
        mLoginManager=LoginManager.getInstance();
        mLoginCallback=new LoginCallback();
        mLoginManager.registerCallback(mCallbackManager,mLoginCallback);
        if(accessTokenListener!=null){
            mLoginCallback.accessTokenListener=accessTokenListener;
        }
        if (getToken()==null){
            mLoginCallback.askPublishPermissions = true;
            mLoginCallback.publishPermissions = Constants.FACEBOOK_PUBLISH_PERMISSIONS;
        }
    }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    void setAccessTokenListener(BaseCommunity.AccessTokenListener accessTokenListener) {
        if(accessTokenListener!=null){
            mLoginCallback.accessTokenListener=accessTokenListener;
        }
    }
    void setActivityOrFragment(Object activityOrFragment){
        mActivityOrFragment=activityOrFragment;

    }

    /**
     * Must be called from the host's onActivityResult; without it the SDK never delivers the login
     * outcome and no listener fires.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data){
        mCallbackManager.onActivityResult(requestCode,resultCode,data);
    }






    /**
     * Answers whether the granted set covers what a session state needs: STATE_BASIC needs
     * nothing, STATE_READ_WRITE needs both the read and the publish lists, and any state not
     * listed returns false. For example, if the granted set holds every read permission but no
     * publish permission, STATE_READ gives true while STATE_WRITE and STATE_READ_WRITE give false.
     */
    boolean checkPermissionGranted(BaseCommunity.SessionStateType permissionType,Set<String> grantedPermission) {
        switch (permissionType) {
            case STATE_BASIC:
                return true;
            case STATE_READ_WRITE:
                return grantedPermission.containsAll(new HashSet<>(Constants.FACEBOOK_READ_PERMISSIONS)) && grantedPermission.containsAll(Constants.FACEBOOK_PUBLISH_PERMISSIONS);

            case STATE_READ:
                return grantedPermission.containsAll(new HashSet<>(Constants.FACEBOOK_READ_PERMISSIONS));

            case STATE_WRITE:
                return grantedPermission.containsAll(new HashSet<>(Constants.FACEBOOK_PUBLISH_PERMISSIONS));
            default:
                return false;
        }

    }

    /**
     * The listener is stored before the null check, so a call with null also clears any earlier
     * listener. When already logged in, STATE_BASIC is answered at once with the current token,
     * and STATE_READ or STATE_WRITE re-request just that permission set. STATE_READ_WRITE, or any
     * state while logged out, goes through loginImpl.
     */
    void login(BaseCommunity.AccessTokenListener accessTokenListener, BaseCommunity.SessionStateType permissionType) {
        mLoginCallback.accessTokenListener=accessTokenListener;
        if(accessTokenListener==null){
            Logger.debug(TAG,"OnLoginListener can't be null in -> 'login(OnLoginListener onLoginListener)' method.");
            return;
        }
        if(isLogin()&&permissionType==BaseCommunity.SessionStateType.STATE_BASIC){
            Logger.debug(TAG,"You were already logged in before calling 'login()' method.");
            // No dialog is shown here, so LoginCallback is not involved and its flags stay as they
            // are.
            accessTokenListener.onLoadComplete(getAccessToken().getToken());

        }else if(isLogin()&&permissionType==BaseCommunity.SessionStateType.STATE_READ){
            requestReadPermissions(Constants.FACEBOOK_READ_PERMISSIONS);
        }else if(isLogin()&&permissionType==BaseCommunity.SessionStateType.STATE_WRITE){
            requestPublishPermissions(Constants.FACEBOOK_PUBLISH_PERMISSIONS);
        }else {
            loginImpl(permissionType);
        }
    }

    /**
     * Even STATE_WRITE starts with a read-permission login. For WRITE and READ_WRITE, the callback
     * is armed so that success of the read step chains a publish request, and doOnLogin is cleared
     * so the read step is not taken as the final result. Other states keep whatever flags are
     * already set, such as those from the constructor.
     */
    private void loginImpl(BaseCommunity.SessionStateType permissionType) {


        if(permissionType==BaseCommunity.SessionStateType.STATE_WRITE ||permissionType==BaseCommunity.SessionStateType.STATE_READ_WRITE ){
            mLoginCallback.askPublishPermissions=true;
            mLoginCallback.doOnLogin=false;
            mLoginCallback.publishPermissions=Constants.FACEBOOK_PUBLISH_PERMISSIONS;
        }

        requestReadPermissions(Constants.FACEBOOK_READ_PERMISSIONS);
    }


    /**
     * If the host is neither an Activity nor a Fragment, no dialog starts and the listener is
     * never called.
     */
    private void requestReadPermissions(List<String> requiredPermissions) {
        if (mActivityOrFragment instanceof Activity) {
            mLoginManager.logInWithReadPermissions((Activity) mActivityOrFragment, requiredPermissions);
        } else if (mActivityOrFragment instanceof Fragment) {
            mLoginManager.logInWithReadPermissions((Fragment) mActivityOrFragment, requiredPermissions);
        }
    }
    /**
     * The Fragment branch checks that the fragment is still attached to a live activity. If it is
     * not, it reports a null token, so the caller is not left waiting on a dialog that can never
     * open. The Activity branch has no such check.
     */
    private void requestPublishPermissions(List<String> requiredPermissions) {
        if(mActivityOrFragment!=null&& mActivityOrFragment instanceof Activity){
            mLoginManager.logInWithPublishPermissions((Activity) mActivityOrFragment, requiredPermissions);
        }
        else if(mActivityOrFragment!=null&& mActivityOrFragment instanceof Fragment){
            Activity activity=((Fragment) mActivityOrFragment).getActivity();
            if(activity!=null&&!activity.isFinishing())
                mLoginManager.logInWithPublishPermissions((Fragment) mActivityOrFragment, requiredPermissions);
            else if(mLoginCallback!=null&&mLoginCallback.accessTokenListener!=null){
                mLoginCallback.accessTokenListener.onLoadComplete(null);
            }
        }
    }


    /**
     * Only ends the SDK session; the "facebook_state" value and the callback flags are left
     * untouched.
     */
    void logout() {
        mLoginManager.logOut();
    }
    /**
     * Logged in means a current token exists and has not expired; granted permissions are not
     * checked here.
     */
    boolean isLogin(){

        AccessToken accessToken=getAccessToken();
        if(accessToken==null){
            return false;
        }
        return !accessToken.isExpired();
    }


    /**
     * Carries state across the two dialogs of a login chain. askPublishPermissions together with a
     * non-null publishPermissions means the next success should chain a publish request. doOnLogin
     * means the next success is the final one.
     */
    private class LoginCallback implements  FacebookCallback<LoginResult>{

        private BaseCommunity.AccessTokenListener accessTokenListener;

         boolean doOnLogin=false;
        boolean askPublishPermissions=false;

        List<String> publishPermissions;

        @Override
        public void onSuccess(LoginResult loginResult) {

            if(accessTokenListener!=null){
                if(doOnLogin){
                    doOnLogin=false;
                    askPublishPermissions=false;
                    // Clearing the list ensures a later login does not chain another publish
                    // request.
                    publishPermissions = null;
                    HellowPreferences.putString("facebook_state",loginResult.getAccessToken().getToken());
                    accessTokenListener.onLoadComplete(loginResult.getAccessToken().getToken());

                }else if(askPublishPermissions && publishPermissions!=null){
                    doOnLogin = true;
                    askPublishPermissions=false;
                    HellowPreferences.putString("facebook_state",loginResult.getAccessToken().getToken());
                    requestPublishPermissions(publishPermissions);
                }else {
                    HellowPreferences.putString("facebook_state",loginResult.getAccessToken().getToken());
                    accessTokenListener.onLoadComplete(loginResult.getAccessToken().getToken());
                }

            }
        }

        @Override
        public void onCancel() {
            if(accessTokenListener!=null){
                accessTokenListener.onLoadComplete(getToken());
            }
        }

        @Override
        public void onError(FacebookException e) {
            if(accessTokenListener!=null){
                accessTokenListener.onLoadComplete(getToken());
            }
        }
    }



    /**
     * Runs two async requests in sequence: /me for the four profile fields, then that user's
     * picture. onLoadError fires only when the first request fails or a field is missing. Once the
     * first request succeeds, onLoadComplete is always called, with the avatar left unset if the
     * picture step yields nothing.
     */
    void  getUserSocialProfile(final BaseCommunity.UserProfileListener userProfileListener){
        final UserSocialProfile userProfile=new UserSocialProfile();
        GraphRequest request = GraphRequest.newMeRequest(getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if(response.getError()==null){

                            try {
                                userProfile.setUserId(object.getString(PROFILE_ID));
                                userProfile.setFirstName(object.getString(PROFILE_FIRST_NAME));
                                userProfile.setLastName(object.getString(PROFILE_LAST_NAME));

                                // getString throws when gender is absent, which sends the whole
                                // load to onLoadError. Values other than female or male leave the
                                // gender unset.
                                if(object.getString(PROFILE_GENDER).equalsIgnoreCase("female"))
                                    userProfile.setGender(User.GENDER_FEMALE);
                                else if(object.getString(PROFILE_GENDER).equalsIgnoreCase("male"))
                                    userProfile.setGender(User.GENDER_MALE);
                                Bundle parameters = new Bundle();
                                // With redirect=false the picture endpoint returns JSON describing
                                // the image instead of the image itself, which is why the URL is
                                // read from data.url below.
                                parameters.putBoolean("redirect", false);
                                parameters.putString("height", String.valueOf(480));
                                parameters.putString("type", "large");
                                parameters.putString("width", String.valueOf(480));

                                new GraphRequest(
                                        getAccessToken(),
                                        "/"+userProfile.getUserId()+"/picture",
                                        parameters,
                                        HttpMethod.GET,
                                        new GraphRequest.Callback(){
                                            @Override
                                            public void onCompleted(GraphResponse response) {
                                                try {
                                                    JSONObject data = response.getJSONObject();
                                                    if(data!=null){
                                                        JSONObject data_issillhoutte=data.getJSONObject("data");
                                                        // A silhouette picture is stored as a null avatar
                                                        // rather than its URL.
                                                        String image_url=data_issillhoutte.getBoolean("is_silhouette") ? null : data_issillhoutte.getString("url");
                                                        userProfile.setAvatarUrl(image_url);
                                                        userProfileListener.onLoadComplete(userProfile);
                                                    }else {
                                                        userProfileListener.onLoadComplete(userProfile);
                                                    }
                                                } catch (JSONException e) {
                                                    Logger.error(e.getMessage(),e);
                                                    userProfileListener.onLoadComplete(userProfile);

                                                }

                                            }
                                        }
                                ).executeAsync();

                            } catch (JSONException e) {
                                Logger.error(e.getMessage(),e);
                                userProfileListener.onLoadError();
                            }

                        }
                        else {
                            userProfileListener.onLoadError();
                        }

                    }
                });
        // The fields parameter is attached before executeAsync, so /me returns just these four
        // keys, for example "id,first_name,last_name,gender".
        Bundle parameters = new Bundle();
        parameters.putString("fields", PROFILE_ID+","+PROFILE_FIRST_NAME+","+PROFILE_LAST_NAME+","+PROFILE_GENDER);
        request.setParameters(parameters);
        request.executeAsync();

    }


     AccessToken getAccessToken(){
       // Returns null when the SDK holds no current token; most methods below pass this straight
       // into their Graph requests.
       return AccessToken.getCurrentAccessToken();
    }
     /**
      * Returns the raw token string, or null when no token is current.
      */
     String getToken(){
        if(AccessToken.getCurrentAccessToken()!=null)
            return     AccessToken.getCurrentAccessToken().getToken();
        else
            return null;
    }

    /**
     * Adds only the non-null post fields, so absent values are omitted instead of sent empty.
     * executeAndWait runs the POST synchronously on the calling thread, and the result reaches the
     * listener through the shared publish callback with analytics enabled.
     */
    void publishEventFeed(final SocialPostObject socialPostObject, final RequestListener<?> listener) {

        String name = socialPostObject.getName();
        String caption = socialPostObject.getCaption();
        String description = socialPostObject.getDescription();
        String message = socialPostObject.getMessage();
        String link = socialPostObject.getLink();
        String pictureUrl = socialPostObject.getPictureUrl();
        final int eventType = socialPostObject.getEventType();

        Bundle postParams = new Bundle();
        if (name != null) {
            postParams.putString("name", name);
        }
        if (caption != null) {
            postParams.putString("caption", caption);
        }
        if (description != null) {
            postParams.putString("description", description);
        }
        if (message != null) {
            postParams.putString("message", message);
        }
        if (link != null) {
            postParams.putString("link", link);
        }
        if (pictureUrl != null) {
            postParams.putString("picture", pictureUrl);
        }

        GraphRequest.executeAndWait(new GraphRequest(
                getAccessToken(),
                "me/feed",
                postParams,
                HttpMethod.POST,getFBPublishStoryCAllBack(eventType,listener,true)));
    }

    /**
     * Shared by feed and photo posts. The post id is read before the error check, and a JSON
     * failure only leaves it null. On error the listener gets onResponseError with a false
     * response. On success the post time is saved under "lastsocialpost", and the listener is told
     * only when an id came back, so a success without an id notifies no one.
     */
    private GraphRequest.Callback getFBPublishStoryCAllBack(final int eventType, final RequestListener<?> listener, final boolean isEventFeed) {
        return new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                JSONObject graphResponse = response.getJSONObject();
                String social_post_id = null;
                if (graphResponse != null) {
                    try {
                        social_post_id = graphResponse.getString("id");
                    } catch (JSONException e) {
                        Logger.error("JSON error " + e.getMessage());
                    }
                }
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Logger.error(error.getErrorMessage());
                    if(listener!=null){
                        listener.onResponseError(new SocialPostResponse(false));
                    }
                } else {
                    Logger.info("FB Album Post Id is : " + social_post_id);
                    HellowPreferences.putLong("lastsocialpost", System.currentTimeMillis());
                    if(isEventFeed){
                        // Analytics is recorded only for feed posts, with the event type as a
                        // string label, for example 3 becomes "3".
                        Utilities.recordEvent("fb_post_event", eventType+"", "labels_fb_post");
                    }
                    if(listener!=null&&social_post_id!=null){
                        listener.onRequestComplete(new SocialPostResponse(true));
                    }

                }
            }
        };
    }

    /**
     * This gets the friends list from facebook
     */
    void getSocialFriendList(final Map<String, UserSocialProfile> friendList) {

        // Builds the fields value "name,picture.width(480).height(480)" so each friend comes with
        // a 480x480 picture.
        int width = 480;
        int height = 480;
        StringBuilder fields = new StringBuilder();
        fields.append("name");
        fields.append(",picture.width(");
        fields.append(width);
        fields.append(")");
        fields.append(".height(");
        fields.append(height);
        fields.append(")");

        GraphRequest profileRequest = new GraphRequest(getAccessToken(), "/me/taggable_friends", null, HttpMethod.GET);
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields.toString());
        profileRequest.setParameters(parameters);
        // Requests pages of up to 500 friends.
        parameters.putString("limit", "500");

        // Merges each page into friendList keyed by the display name lowercased in the default
        // locale, and skips silhouette pictures. A new name is inserted. If the stored entry
        // already came from this source, it is kept and flagged duplicate and the newcomer is
        // dropped; an entry from another source is replaced. For example, two friends named "Ana
        // Li" leave one entry under "ana li" marked duplicate.
        profileRequest.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    JSONObject responseObj = response.getJSONObject();
                    if (responseObj != null) {
                        String rawJson = response.getJSONObject().toString();
                        Gson gson = new Gson();
                        TaggableFriendsWrapper wrapper = gson.fromJson(rawJson, TaggableFriendsWrapper.class);
                        List<TaggableFriend> items = wrapper.getData();
                        for (TaggableFriend item : items) {
                            if (item.getPicture().getData().isIs_sillhouette()) {
                                continue;
                            }
                            UserSocialProfile userSocialProfile = new UserSocialProfile();
                            userSocialProfile.setDisplayName(item.getName());
                            userSocialProfile.setUserId(item.getId());
                            userSocialProfile.setAvatarUrl(item.getPicture().getData().getUrl());
                            userSocialProfile.setSourceType("FACEBOOK_V2");
                            userSocialProfile.setDuplicate(false);
                            UserSocialProfile fbUserSocialProfile = friendList.get(userSocialProfile.getDisplayName().toLowerCase(Locale.getDefault()));
                            if (fbUserSocialProfile == null) {
                                friendList.put(userSocialProfile.getDisplayName().toLowerCase(Locale.getDefault()), userSocialProfile);

                            } else {
                                if (fbUserSocialProfile.getSourceType()=="FACEBOOK_V2") {
                                    fbUserSocialProfile.setDuplicate(true);
                                    friendList.put(fbUserSocialProfile.getDisplayName().toLowerCase(Locale.getDefault()), fbUserSocialProfile);
                                }else
                                    friendList.put(userSocialProfile.getDisplayName().toLowerCase(Locale.getDefault()), userSocialProfile);
                            }
                        }
                        // Paging is recursive: the next page reuses this same callback and runs
                        // synchronously before the code below continues.
                        GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (nextRequest != null) {
                            nextRequest.setCallback(this);
                            nextRequest.executeAndWait();
                        }

                        // A second walk of the same list at 100x100 fills thumbnailUrl on entries
                        // already in the map, matched by lowercased name. Names not in the map,
                        // such as skipped silhouettes, are ignored.
                        GraphRequest profileRequest = new GraphRequest(getAccessToken(), "/me/taggable_friends", null, HttpMethod.GET);
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "name,picture.width(100).height(100)");
                        parameters.putString("limit", "500");
                        profileRequest.setParameters(parameters);
                        profileRequest.setCallback(new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (response != null) {
                                    JSONObject responseObj = response.getJSONObject();
                                    if (responseObj != null) {
                                        String rawJson = response.getJSONObject().toString();
                                        Gson gson = new Gson();
                                        TaggableFriendsWrapper wrapper = gson.fromJson(rawJson, TaggableFriendsWrapper.class);
                                        List<TaggableFriend> items = wrapper.getData();
                                        for (TaggableFriend item : items) {

                                            UserSocialProfile userSocialProfile = friendList.get(item.getName().toLowerCase(Locale.getDefault()));
                                            if (userSocialProfile != null) {
                                                userSocialProfile.setThumbnailUrl(item.getPicture().getData().getUrl());
                                                friendList.put(userSocialProfile.getDisplayName().toLowerCase(Locale.getDefault()), userSocialProfile);
                                            }
                                        }
                                    }
                                    // Pages the thumbnail pass the same way, recursing through
                                    // this callback.
                                    GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                    if (nextRequest != null) {
                                        nextRequest.setCallback(this);
                                        nextRequest.executeAndWait();
                                    }
                                }
                            }
                        });
                        GraphRequest.executeBatchAndWait(profileRequest);
                    }
                }
            }
        });
        // Runs the first page synchronously; the callbacks above trigger every further request.
        GraphRequest.executeBatchAndWait(profileRequest);
    }

    /**
     * Fills the avatar URL on the given profile in place, using a synchronous request. The picture
     * is requested at 480x480 with redirect=false, so the URL is read from data.url. A JSON error
     * is printed and leaves the avatar unchanged. Unlike getUserSocialProfile, silhouettes are not
     * filtered out.
     */
    void  getFriendProfilePictureUrl(final UserSocialProfile userProfile){
        Bundle parameters = new Bundle();
        parameters.putBoolean("redirect", false);
        parameters.putString("height", String.valueOf(480));
        parameters.putString("type", "large");
        parameters.putString("width", String.valueOf(480));

        final String urlPath = "/" + userProfile.getUserId() + "/picture";
        GraphRequest profilePhotoRequest = new GraphRequest(getAccessToken(),
                urlPath, parameters, HttpMethod.GET,new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    JSONObject responseObj = null;
                    try {
                        responseObj = response.getJSONObject();
                        if (responseObj != null) {
                            JSONObject data = responseObj.getJSONObject("data");
                            userProfile.setAvatarUrl(data.getString("url"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        profilePhotoRequest.executeAndWait();

    }

    /**
     * Posts a photo to /me/photos synchronously. The bitmap is sent as the "source" parameter, and
     * tagged ids are wrapped in brackets around getIdsToString(). Passing false to the shared
     * callback means no analytics event is recorded.
     */
    void publishAlbum(final SocialPostObject socialPostObject, final RequestListener<?> listener) {

        Bitmap source = socialPostObject.getSource();
        ArrayList<String> ids_to_tag = socialPostObject.getIdsToTag();
        final int eventType=socialPostObject.getEventType();

        Bundle postParams = new Bundle();

        if (source != null) {
            postParams.putParcelable("source", source);
        }

        // Tags are added only for a non-empty id list, so a null or empty list sends no "tags"
        // parameter.
        if (ids_to_tag != null && ids_to_tag.size() > 0) {
            String idsToString = "[" + socialPostObject.getIdsToString() + "]";
            postParams.putString("tags", idsToString);
        }

        if (socialPostObject.getCaption() != null) {
            postParams.putString("caption", socialPostObject.getCaption());
        }

        GraphRequest.executeAndWait(new GraphRequest(
                getAccessToken(),
                "/me/photos",
                postParams,
                HttpMethod.POST,getFBPublishStoryCAllBack(eventType,listener,false)));
    }


    /**
     * Unlike getSocialFriendList, this keys entries by user id, keeps silhouettes and does no
     * duplicate marking, so a repeated id simply overwrites the earlier entry. Pictures are
     * requested at 100x100, and pages follow recursively through the same callback.
     */
    void  getAllFriendList(final Map<String, UserSocialProfile> friendList){
        int width = 100;
        int height = 100;
        StringBuilder fields = new StringBuilder();
        fields.append("name");
        fields.append(",picture.width(");
        fields.append(width);
        fields.append(")");
        fields.append(".height(");
        fields.append(height);
        fields.append(")");
        GraphRequest profileRequest = new GraphRequest(getAccessToken(), "/me/taggable_friends", null, HttpMethod.GET);
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields.toString());
        profileRequest.setParameters(parameters);
        // Requests pages of up to 500 friends, the same size used by getSocialFriendList.
        parameters.putString("limit", "500");

        profileRequest.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    JSONObject responseObj = response.getJSONObject();
                    if (responseObj != null) {
                        String rawJson = response.getJSONObject().toString();
                        Gson gson = new Gson();
                        TaggableFriendsWrapper wrapper = gson.fromJson(rawJson, TaggableFriendsWrapper.class);
                        List<TaggableFriend> items = wrapper.getData();
                        for (TaggableFriend item : items) {
                            UserSocialProfile userSocialProfile = new UserSocialProfile();
                            userSocialProfile.setDisplayName(item.getName());
                            userSocialProfile.setUserId(item.getId());
                            userSocialProfile.setAvatarUrl(item.getPicture().getData().getUrl());
                            userSocialProfile.setSourceType("FACEBOOK_V2");
                            friendList.put(userSocialProfile.getUserId(), userSocialProfile);
                        }
                        GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (nextRequest != null) {
                            nextRequest.setCallback(this);
                            nextRequest.executeAndWait();
                        }
                    }
                }
            }
        });
        // Runs the first page synchronously; the callback fetches any further pages.
        GraphRequest.executeBatchAndWait(profileRequest);
    }



}
