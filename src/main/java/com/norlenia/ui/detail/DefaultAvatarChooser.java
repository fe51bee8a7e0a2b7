/*
 * Assigns each string key a number from 1 to 5, giving out a shuffled order of those numbers in
 * turn, and keeps each key's number until onDestroy clears the map.
 */
package com.norlenia.ui.detail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DefaultAvatarChooser {
	private final int MIN = 1;
	private final int MAX = 5;
	private int mCurrent = 0;
	private HashMap<String, Integer> mAvatarChooser = new HashMap<String, Integer>();
	private List<Integer> mNumbers = new ArrayList<Integer>();
	
	public DefaultAvatarChooser() {
		for(int i = MIN; i <= MAX; i++){
			mNumbers.add(i);
		}
		
		Collections.shuffle(mNumbers);
	}
	
	private int putAvatarChooser(String key){
		// After five assignments the index wraps to 0, so the sixth new key gets the same number
		// as the first.
		if(mCurrent >= MAX)
            mCurrent = 0;

        int value = mNumbers.get(mCurrent);
        mAvatarChooser.put(key, value);
        mCurrent++;

        return value;
    }
	
	public int getAvatarChooser(String key){
		if(mAvatarChooser.containsKey(key))
			return mAvatarChooser.get(key);
		
		return putAvatarChooser(key);
	}
	
	public void onDestroy() {
		mAvatarChooser.clear();
	}
}
