/*
 * Base type for one page of HorizontalPager, holding the parent activity, an optional title and
 * extras bundle, the page's inflated view and its pager-assigned ID. Subclasses supply createView
 * and refreshView; the pager stores createView's result through setPageView, sets the ID, and
 * calls onSelected and afterMoved as the selection changes.
 */
package com.norlenia.ui.tour;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.logger.Logger;

public abstract class PageView {

    private final static String TAG = "PageView";
    private Bundle bundle;
    protected String title;
    protected Activity parentActivity;
    private ViewGroup viewGroup = null;
    /**
     * Stays -1 until HorizontalPager assigns an ID; getPageWithPageID treats -1 as no page.
     */
    private int pageID = -1;
    protected LayoutInflater mInflater;
    public PageView(Activity parent, String title, Bundle extra) {
        this.parentActivity = parent;
        this.title = title;
        this.bundle = extra;
        // The inflater comes from the parent activity, so parent must not be null.
        mInflater = parentActivity.getLayoutInflater();
    }

    public PageView(Activity parent, Bundle extra) {
        this(parent, null, extra);
    }

    public PageView(Activity parent) {
        this(parent, null, null);
    }

    public abstract ViewGroup createView();

    public int getPageID() {
        return this.pageID;
    }

    /**
     * Package-private, like setPageView, so only classes in this package can assign the ID or
     * view.
     */
    void setPageID(final int id) {
        this.pageID = id;
        Logger.debug(TAG, "PageView setPageID Setting Page Id To " + this.pageID);
    }

    public String getTitle() {
        return this.title;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }

    public Activity getParentActivity() {
        return this.parentActivity;
    }

    public Context getApplicationContext() {
        return this.parentActivity.getApplicationContext();
    }

    /**
     * Formats the string resource with args, as Resources.getString does with format specifiers.
     */
    protected String getString(int id, Object... args) {
        return this.parentActivity.getResources().getString(id, args);
    }

    public ViewGroup getPageView() {
        return this.viewGroup;
    }
    
    void setPageView(final ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    public void onSelected() {
        //OVERRIDE THIS method for Any changes etc required when it gets Selected!
    }

    public void afterMoved() {
        //OVERRIDE THIS method for Any handling till the time this page is in memory!
    }

    public Bundle getExtras() {
        return this.bundle;
    }

    public View getContentView(int layoutId){
        return mInflater.inflate(layoutId, null);
    }
    
    @Override
    public String toString() {
        // For a GuidedTourPage with ID 2 this gives GuidedTourPage@pageId=2@title=null, since that
        // subclass passes no title.
        String className = this.getClass().getSimpleName();
        return className + "@pageId=" + this.pageID + "@title=" + this.title;
    }

    public abstract void refreshView();
}
