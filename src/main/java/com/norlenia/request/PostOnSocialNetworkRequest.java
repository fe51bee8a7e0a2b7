/*
 * Posts one SocialPostObject to LinkedIn, Google+ and Facebook in turn, then reports completion
 * with null. Each network is used only when its session is connected. If the needed session is not
 * yet open, the session is opened and the thread blocks on a lock made for that call until the
 * token callback fires or five seconds pass. Posts with a source need a read-write session and go
 * out as an album with the listener passed on; others need a basic session and go out as an event
 * feed. Google+ is used only when the context is an Activity.
 */
package com.norlenia.request;

import android.app.Activity;
import android.content.Context;

import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.BaseCommunity.SessionStateType;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.GoogleProvider;
import com.norlenia.socials.LinkedInProvider;
import com.norlenia.socials.SocialPostObject;

public class PostOnSocialNetworkRequest extends Request{
    private SocialPostObject mSocialPostObject=null;
    private Context mContext = null;

    public PostOnSocialNetworkRequest(Context context , SocialPostObject socialPostObject, RequestListener<?> listner) {
        super(listner);
        mContext = context;
        this.mSocialPostObject = socialPostObject;
    }

    //Wait for 5 sec to open session if not opened
    private void waitForSessionOpen(Object object){
        // The caller already holds this monitor, so this lock is reentrant; wait releases it so a
        // callback can enter and notify.
        synchronized (object) {
            try {
                // A 5000 ms timeout returns quietly; the caller then checks the session itself, so
                // a token that arrives late means that network gets no post.
                object.wait(5000);
            } catch (InterruptedException e) {
                // Interruption is only logged; catching it clears the interrupt status and posting
                // carries on with the current session state.
                e.printStackTrace();
            }
        }
    }

    private void postOnSocialNetwork(final BaseCommunity socialCommunity){
        // A fresh lock per call keeps one network's callback from waking another's wait.
        final Object waitForSession = new Object();
        // Set by either callback under the lock, so a callback that fires before the wait starts
        // is not missed and the wait is skipped.
        final boolean[] sessionDone = {false};

        if(socialCommunity.isSessionConnected()){
            // A post with a source goes to an album and needs a read-write session; any other post
            // needs only a basic one.
            SessionStateType sessionType = SessionStateType.STATE_BASIC;
            if(mSocialPostObject.getSource()!=null)
                sessionType = SessionStateType.STATE_READ_WRITE;						
            if(!socialCommunity.isSessionOpened(sessionType))
            {
                socialCommunity.openCommunitySession(new BaseCommunity.AccessTokenListener() {
                    @Override
                    public void onLoadError() {
                        synchronized (waitForSession) {
                            sessionDone[0] = true;
                            waitForSession.notifyAll();
                        }
                    }

                    @Override
                    public void onLoadComplete(String token) {
                        //notifyAll must be called while holding this object's monitor
                        synchronized (waitForSession) {
                            sessionDone[0] = true;
                            waitForSession.notifyAll();
                        }
                    }
                }, sessionType);
                // Checking sessionDone under the same lock the callbacks take closes the gap
                // between opening the session and starting to wait.
                synchronized (waitForSession) {
                    if (!sessionDone[0]) {
                        waitForSessionOpen(waitForSession);
                    }
                }
            }

            // Checked again after waiting: a load error or timeout leaves the session closed and
            // this network is skipped with no report.
            if(socialCommunity.isSessionOpened(sessionType)){

                //Social Album Postings
                if(mSocialPostObject.getSource()!=null){
                    socialCommunity.publishAlbum(mSocialPostObject,listener);
                }
                else{
                    //Social EventFeed Posting
                    socialCommunity.publishEventFeed(mSocialPostObject);
                }
            }
        }
    }

    @Override
    public void execute() {
        // Networks run one after another on the calling thread, so execute can block for about
        // five seconds for each network whose session has to be opened.
        postOnSocialNetwork(new LinkedInProvider(mContext));

        //For posting on Google+ need an activity context
        if(mContext instanceof Activity) {
            postOnSocialNetwork(new GoogleProvider((Activity)mContext));
            //Facebook can be posted when activity context present
            postOnSocialNetwork(FacebookProvider.getInstance((Activity)mContext));
        }
        else{
            // Without an Activity, Facebook is still tried with the plain context and Google+ is
            // skipped.
            postOnSocialNetwork(FacebookProvider.getInstance(mContext));
        }
        // Completion is reported with null whatever happened on each network; album posts also get
        // the listener, so it may hear from them too.
        listener.onRequestComplete(null);
    }

}
