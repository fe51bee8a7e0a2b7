/*
 * Adapts the Facebook SDK to the BaseCommunity contract through a process-wide singleton whose
 * state sits in static fields: the provider, one FacebookSessionManager and the listener of the
 * latest openCommunitySession call. The getInstance overloads create the provider on first use and
 * rebind the shared session manager to the current Activity or Fragment and listener, so each
 * screen rebinds it by calling getInstance. Whether the user is linked is read from the
 * facebook_state preference, while permissions come from the manager's access token. Most
 * operations do nothing when no manager exists.
 */
package com.norlenia.socials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.FacebookSdk;
import com.norlenia.logger.Logger;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.HellowPreferences;

import java.util.HashMap;
import java.util.Map;

public class FacebookProvider extends BaseCommunity {

    /**
     * Each open call replaces this, so only the latest caller is notified, both directly and
     * through the login started by openFacebookSession.
     */
    private static AccessTokenListener mAccessTokenListener;
    /**
     * Null until a getInstance call creates it; the Context overload sets it back to null when the
     * SDK is still uninitialized.
     */
    private static FacebookSessionManager mSessionManager;

    private static FacebookProvider _facebookProvider;

    private FacebookProvider (Context context) {
        super(context);
    }

    /**
     * Passing no listener clears any listener already set on the shared session manager.
     */
    public static FacebookProvider getInstance(final Activity activity) {
        return getInstance(activity, null);
    }

    /**
     * The first non-null context becomes the provider's context, and later calls reuse that
     * instance whatever they pass; a null context on first use returns null.
     */
    public static FacebookProvider getInstance(final Context appContext) {
        if(_facebookProvider == null && appContext != null) {
            _facebookProvider = new FacebookProvider(appContext);
        }
        if (!FacebookSdk.isInitialized()) {
            // sdkInitialize runs directly on the main thread; from any other thread it is posted
            // to the main looper and may not have run yet when the check below happens.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                FacebookSdk.sdkInitialize(appContext);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        FacebookSdk.sdkInitialize(appContext);

                    }
                });
            }

        }
        // Waits one second, once, for a posted initialization; there is no retry, so a slower
        // start leaves the SDK uninitialized for this call.
        if (!FacebookSdk.isInitialized()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.error("FacebookProvider getInstance:", e);
            }
        }

        // On success an existing manager keeps its Activity or Fragment binding but loses its
        // token listener; on failure the manager is dropped, so later calls take their no-manager
        // branches.
        if (FacebookSdk.isInitialized()) {
            if (mSessionManager == null) {
                mSessionManager = new FacebookSessionManager(null);
            }
            mSessionManager.setAccessTokenListener(null);
        } else {
            mSessionManager = null;
        }

        return _facebookProvider;
    }

    /**
     * The singleton stores the application context, not the Activity; the Activity is bound only
     * to the session manager, and the listener argument replaces the manager's current one even
     * when null.
     */
    public static FacebookProvider getInstance(final Activity activity,
                                               final BaseCommunity.AccessTokenListener accessTokenListener) {
        if(_facebookProvider == null) {
            _facebookProvider = new FacebookProvider(activity.getApplicationContext());
        }
        if (mSessionManager != null) {
            mSessionManager.setAccessTokenListener(accessTokenListener);
        } else {
            mSessionManager = new FacebookSessionManager(accessTokenListener);
        }
        mSessionManager.setActivityOrFragment(activity);
        return _facebookProvider;
    }

    public static FacebookProvider getInstance(final Fragment fragment) {
        return getInstance(fragment, null);
    }

    /**
     * The provider is created only while the fragment is attached to a non-finishing activity;
     * otherwise a first call returns null even though a session manager is still created and bound
     * to the fragment.
     */
    public static FacebookProvider getInstance(final Fragment fragment, final AccessTokenListener accessTokenListener) {
        if (_facebookProvider == null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            _facebookProvider = new FacebookProvider(fragment.getActivity().getApplicationContext());
            mSessionManager = new FacebookSessionManager(accessTokenListener);
        }
        if (mSessionManager != null) {
            mSessionManager.setAccessTokenListener(accessTokenListener);
        } else {
            mSessionManager = new FacebookSessionManager(accessTokenListener);
        }
        mSessionManager.setActivityOrFragment(fragment);
        return _facebookProvider;
    }

    @Override
    public boolean isSessionConnected() {
        // Reflects only the stored facebook_state preference, not a live token; delinkCommunity
        // clears it.
        return HellowPreferences.getString("facebook_state") != null;
    }

    @Override
    public boolean isSessionOpened(SessionStateType sessionStateType) {
        // Needs a token from the manager and checks its granted permissions against the requested
        // level.
        if (mSessionManager != null && mSessionManager.getAccessToken() != null) {

            return mSessionManager.checkPermissionGranted(sessionStateType, mSessionManager.getAccessToken().getPermissions());
        }
        return false;
    }

    @Override
    public void openCommunitySession(AccessTokenListener accessTokenListener, SessionStateType sessionStateType) {
        mAccessTokenListener = accessTokenListener;
        if (!isSessionConnected()) {
            openFacebookSession(sessionStateType);
        }
        else {
            // The cached token is reported at once only when the manager reports a login, holds a
            // token and that token covers the requested level; anything less starts a new login.
            if (mSessionManager != null && mSessionManager.isLogin() && mSessionManager.getToken() != null && isSessionOpened(sessionStateType)) {
                if (mAccessTokenListener != null) {
                    mAccessTokenListener.onLoadComplete(mSessionManager.getToken());
                }
            } else {
                openFacebookSession(sessionStateType);
            }
        }
    }

    private void openFacebookSession(SessionStateType sessionStateType) {
        if (mSessionManager != null) {
            mSessionManager.login(mAccessTokenListener, sessionStateType);
        } else {
            // Without a session manager the listener receives onLoadComplete with a null token
            // rather than onLoadError.
            if (mAccessTokenListener != null) {
                mAccessTokenListener.onLoadComplete(null);
            }
        }
    }

    @Override
    public boolean delinkCommunity() {
        // The preference is cleared even when no manager exists, so isSessionConnected turns false
        // either way; the return value only says whether a logout ran.
        HellowPreferences.putString("facebook_state", null);
        if (mSessionManager != null) {
            mSessionManager.logout();
            return true;
        }
        return false;
    }
    @Override
    public void getUserSocialProfile(UserProfileListener userProfileListener) {
        // Calls onLoadError synchronously when there is no manager or no stored link, so the
        // listener must not be null.
        if (mSessionManager != null && isSessionConnected()) {
            mSessionManager.getUserSocialProfile(userProfileListener);
        } else {
            userProfileListener.onLoadError();
        }
    }

    @Override
    public String getFriendProfilePictureUrl(String friendUserId){
        // A fresh profile carries the id to the manager, and the avatar URL is read back from that
        // same object; when the manager is skipped, the fresh profile's avatar value is returned
        // as is.
        UserSocialProfile user = new UserSocialProfile();
        user.setUserId(friendUserId);
        if (mSessionManager != null && isSessionConnected()) {
            mSessionManager.getFriendProfilePictureUrl(user);
        }
        return user.getAvatarUrl();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing when no prior getInstance left a session manager in place.
        if (mSessionManager != null) {
            mSessionManager.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
    }

    @Override
    public void publishEventFeed(SocialPostObject socialPostObject) {
        if (mSessionManager != null) {
            if (mSessionManager.getAccessToken() != null) {
                // Posting needs a token with write permission, otherwise the post is dropped
                // silently; the null listener means success or failure is not reported.
                if (mSessionManager.checkPermissionGranted(SessionStateType.STATE_WRITE,mSessionManager.getAccessToken().getPermissions())) {
                    mSessionManager.publishEventFeed(socialPostObject, null);
                }
            }
        }
    }

    @Override
    public void publishAlbum(SocialPostObject socialPostObject, RequestListener<?> requestListener) {
        if (mSessionManager!= null) {
            // Unlike publishEventFeed there is no write-permission check here, only a token is
            // required, and requestListener hears nothing when the token or manager is missing.
            if (mSessionManager.getAccessToken() != null ) {
                mSessionManager.publishAlbum(socialPostObject,requestListener);
            }
        }
    }

    /**
     * Returns a new map filled by the manager, or an empty one when no manager exists.
     */
    public HashMap<String, UserSocialProfile> getAllFriendList (){
        HashMap<String, UserSocialProfile> allFriends = new HashMap<>();
        if (mSessionManager != null) {
            mSessionManager.getAllFriendList(allFriends);
        }
        return allFriends;
    }

    @Override
    public void getSocialFriendList(Map<String, UserSocialProfile> socialFriends) {
        // Fills the caller's map in place; with no manager it is left unchanged.
        if (mSessionManager != null) {
            mSessionManager.getSocialFriendList(socialFriends);
        }
    }

}
