/*
 * Supplies the three main tabs (call log, search, block settings) to a pager and records which
 * fragments are currently attached, so callers can reach a live page through
 * getRegisteredFragment.
 */
package com.norlenia.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.norlenia.ui.calllog.CallLogFragment;
import com.norlenia.ui.search.SearchByNameNumberFragment;

class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    final private int PAGE_COUNT = 3;
    private Context context;
    SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new CallLogFragment();
            case 1:
                return new SearchByNameNumberFragment();
            case 2:
                return new BlockViewFragment();
        }
        return null;
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing fragment restored by the FragmentManager, so
        // the map is filled here rather than in getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry on destroy means getRegisteredFragment returns null instead of a
        // fragment that is no longer attached.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
