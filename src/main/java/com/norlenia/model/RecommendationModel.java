/*
 * Represents a call recommendation for one phone number that can be turned into a reminder; it is
 * serializable and sorts by how often the call occurred. Setting enabled, custom, the call time or
 * a day flag marks the model dirty, and only setDirty clears that mark. Occurrence, total,
 * last-updated and updateCallTime leave it as it is. Registered listeners are called only when
 * notifyListeners is invoked, never by the setters.
 */
package com.norlenia.model;

import java.io.Serializable;
import java.util.LinkedList;

public class RecommendationModel implements Comparable<RecommendationModel>,Serializable {
	public interface ReminderChangeListener
	{
		void onReminderChanged(RecommendationModel recommendationModel);
	}

	private static final long serialVersionUID = 1L;
	private String mPhoneNumber;
	private long mCallTime;
	private int mOccurrence;
	private int mTotal;
	private long mLastUpdated;
	private boolean mEnabled;
	private boolean mCustom;
	private int mRecommendationId;
	/**
	 * Seven day flags, all on by default; setDaysOnOffValue accepts indexes 0 to 6 and throws
	 * ArrayIndexOutOfBoundsException for any other index.
	 */
	private boolean[] mDaysEnable;
	private boolean mIsDirty;
	/**
	 * This list is serialized with the model, so serializing while a listener that is not
	 * Serializable is registered throws NotSerializableException.
	 */
	private LinkedList<ReminderChangeListener> mRecChangedListeners;

	public RecommendationModel(String number) {
		mOccurrence = 1;
		mTotal = 0;
		mLastUpdated = System.currentTimeMillis();
		mEnabled = false;
		mCustom = false;
		mRecommendationId = 0;

		mDaysEnable = new boolean[]{true, true, true, true, true, true, true};
		mIsDirty = false;

		mPhoneNumber = number;
    mRecChangedListeners = new LinkedList<ReminderChangeListener>();
	}


  /**
   * Uses the same defaults as the other constructor; the id starts at 0 and is then overwritten
   * with the given value.
   */
  public RecommendationModel(int recommendationId, String phoneNumber) {
    mOccurrence = 1;
    mTotal = 0;
    mLastUpdated = System.currentTimeMillis();
    mEnabled = false;
    mCustom = false;
    mRecommendationId = 0;

    mDaysEnable = new boolean[]{true, true, true, true, true, true, true};
    mIsDirty = false;

    mRecommendationId = recommendationId;
    mPhoneNumber = phoneNumber;
    mRecChangedListeners = new LinkedList<ReminderChangeListener>();
  }

  public boolean isEnabled() {
		return mEnabled;
	}

  /**
   * Enabling a recommendation also marks it as custom.
   */
  public void setEnabled(boolean enabled) {
		// Disabling leaves the custom flag unchanged; either way the model becomes dirty.
		this.mEnabled = enabled;
		if(enabled){
			setCustom(true);
		}

		mIsDirty = true;
	}

  public boolean isCustom() {
		return mCustom;
	}

  public void setCustom(boolean custom) {
		this.mCustom = custom;
		mIsDirty = true;
	}

  public String getPhoneNumber(){
		return mPhoneNumber;
	}

  public long getCallTime() {
		return mCallTime;
	}

  public void setCallTime(long time) {
		this.mCallTime = time;
		mIsDirty = true;
	}

  public int getOccurrence() {
		return mOccurrence;
	}

  public void setOccurrence(int occurrence) {
		this.mOccurrence = occurrence;
	}

  public int getTotal() {
		return mTotal;
	}

  public void setTotal(int total) {
		this.mTotal = total;
	}

  public long getLastUpdated() {
		return mLastUpdated;
	}

  public void setLastUpdated(long lastUpdated) {
		this.mLastUpdated = lastUpdated;
	}

  /**
   * Sets the call time and occurrence together without marking the model dirty, unlike
   * setCallTime.
   */
  public void updateCallTime(long callTime, int occurrence){
		this.mCallTime = callTime;
		this.mOccurrence = occurrence;
	}

	@Override
	public int compareTo(RecommendationModel another) {
		// Orders by descending occurrence: with this model at 5 and another at 3, the result is
		// -1, so sorting puts 5 first. Equal occurrences give 0.
		if(another.getOccurrence() < this.mOccurrence){
			return -1;
		}else if(another.getOccurrence() == this.mOccurrence){
			return 0;
		}else{
			return 1;
		}
	}

	/**
	 * @return the recommendationId
	 */
	public int getRecommendationId() {
		return mRecommendationId;
	}

	/**
	 * @param recommendationId the recommendationId to set
	 */
	public void setRecommendationId(int recommendationId) {
		this.mRecommendationId = recommendationId;
	}


	public boolean[] getReminderDays()
	{
		// Returns the internal array itself, so writing through it changes the model without
		// marking it dirty.
		return mDaysEnable;
	}


	public void setDaysOnOffValue(int index, boolean isOn)
	{
		mDaysEnable[index] = isOn;
		mIsDirty = true;
	}

	public boolean isDirty()
	{
		return mIsDirty;
	}

	public void setDirty(boolean isDirty)
	{
		this.mIsDirty = isDirty;
	}

	/**
	 * APIs to register/remove listeners for reminder change
	 */
  public void addListener(ReminderChangeListener listener) {
    synchronized (mRecChangedListeners) {
      // contains compares with equals, so the same listener is registered at most once.
      if (!mRecChangedListeners.contains(listener)) {
        mRecChangedListeners.add(listener);
      }
    }
  }
  public void removeListener(ReminderChangeListener listener) {
    synchronized (mRecChangedListeners) {
      if (mRecChangedListeners.contains(listener)) {
        mRecChangedListeners.remove(listener);
      }
    }
  }
	/**
	 * Null entries are skipped. Callbacks run while the list's lock is held, so a callback must
	 * not add or remove listeners on this model. On the same thread the lock is re-entered, the
	 * list changes during iteration and ConcurrentModificationException follows.
	 */
	public void notifyListeners() {
    synchronized (mRecChangedListeners) {
      for (ReminderChangeListener listener : mRecChangedListeners) {
        if (listener != null) {
          listener.onReminderChanged(this);
        }
      }
    }
  }
}
