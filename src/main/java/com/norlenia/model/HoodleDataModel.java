package com.norlenia.model;

import java.util.ArrayList;

/**
 * Stats for one period, with no validation. Numbers start at 0 and mTopContacts at null. Only
 * mIsPartial is set explicitly.
 */
public class HoodleDataModel {
	//these values refer to time period upon which the hoodle is computed
	private long mStartTime;
	/**
	 * HoodleQueueModel.getEndTime reads this from the newest queued entry.
	 */
	private long mEndTime;
	private int mHoodleType;
	/**
	 * HoodleQueueModel.getLastHoodleScore reads this only from non-partial entries.
	 */
	private int mHoodleScore;
	//type Incoming call stats
	private int mIncomingCallsDuration;
	private int mNumOfIncomingCalls;
	//type Outgoing call stats
	private int mOutgoingCallsDuration;
	private int mNumOfOutgoingCalls;
	//type Nirvana stats
	private int mNirvanaTime;
  //Used as top contacts
  private ArrayList<TopContactModel> mTopContacts;

	// For Partial hoodle such as till now hoodle.
	private boolean mIsPartial;

	/**
	 * Partial entries do not trigger eviction of the oldest entry in
	 * HoodleQueueModel.addHoodleToQueue.
	 */
	public HoodleDataModel(){
		mIsPartial = false;
	}

	/**
	 * Returns Hoodle Type
	 * @return the mHoodleType
	 */
	public int getHoodleType() {
		return mHoodleType;
	}

	/**
	 * Sets Hoodle Type
	 * @param mHoodleType the mHoodleType to set
	 */
	public void setHoodleType(int mHoodleType) {
		this.mHoodleType = mHoodleType;
	}

	/**
	 * Returns Incoming Calls duration
	 * @return the mIncomingCallsDuration
	 */
	public int getIncomingCallsDuration() {
		return mIncomingCallsDuration;
	}

	/**
	 * Sets Incoming Calls duration
	 * @param mIncomingCallsDuration the mIncomingCallsDuration to set
	 */
	public void setIncomingCallsDuration(int mIncomingCallsDuration) {
		this.mIncomingCallsDuration = mIncomingCallsDuration;
	}

	/**
	 * Returns Outgoing Calls duration
	 * @return the mOutgoingCallsDuration
	 */
	public int getOutgoingCallsDuration() {
		return mOutgoingCallsDuration;
	}

	/**
	 * Sets Outgoing Calls duration
	 * @param mOutgoingCallsDuration the mOutgoingCallsDuration to set
	 */
	public void setOutgoingCallsDuration(int mOutgoingCallsDuration) {
		this.mOutgoingCallsDuration = mOutgoingCallsDuration;
	}

	/**
	 * Returns Num of Incoming Calls
	 * @return the mNumOfIncomingCalls
	 */
	public int getNumOfIncomingCalls() {
		return mNumOfIncomingCalls;
	}

	/**
	 * Sets Num of Incoming Calls
	 * @param mNumOfIncomingCalls the mNumOfIncomingCalls to set
	 */
	public void setNumOfIncomingCalls(int mNumOfIncomingCalls) {
		this.mNumOfIncomingCalls = mNumOfIncomingCalls;
	}

	/**
	 * Returns Num of Outgoing Calls
	 * @return the mNumOfOutgoingCalls
	 */
	public int getNumOfOutgoingCalls() {
		return mNumOfOutgoingCalls;
	}

	/**
	 * Sets Num of Outgoing Calls
	 * @param mNumOfOutgoingCalls the mNumOfOutgoingCalls to set
	 */
	public void setNumOfOutgoingCalls(int mNumOfOutgoingCalls) {
		this.mNumOfOutgoingCalls = mNumOfOutgoingCalls;
	}

	/**
	 * Returns TopContacts
	 * @return the mTopContacts
	 */
	public ArrayList<TopContactModel> getTopContacts() {
		// Returns the held list itself, so a caller's changes show here.
		return mTopContacts;
	}

	/**
	 * Sets TopContacts
	 * @param mTopContacts the mTopContacts to set
	 */
	public void setTopContacts(ArrayList<TopContactModel> mTopContacts) {
		// Keeps the reference as given. Null is allowed.
		this.mTopContacts = mTopContacts;
	}

	/**
	 * Returns StartTime of hoodle
	 * @return the mStartTime
	 */
	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Sets StartTime of hoodle
	 * @param mStartTime the mStartTime to set
	 */
	public void setStartTime(long mStartTime) {
		// HoodleQueueModel replaces a queued entry whose start lies within one day of this value.
		this.mStartTime = mStartTime;
	}

	/**
	 * Returns EndTime of hoodle
	 * @return the mEndTime
	 */
	public long getEndTime() {
		return mEndTime;
	}

	/**
	 * Sets EndTime of hoodle
	 * @param mEndTime the mEndTime to set
	 */
	public void setEndTime(long mEndTime) {
		this.mEndTime = mEndTime;
	}

	/**
	 * Returns Nirvana Time
	 * @return the mNirvanaTime
	 */
	public int getNirvanaTime() {
		return mNirvanaTime;
	}

	/**
	 * Sets Nirvana Time
	 * @param mNirvanaTime the mNirvanaTime to set
	 */
	public void setNirvanaTime(int mNirvanaTime) {
		this.mNirvanaTime = mNirvanaTime;
	}

	public int getHoodleScore() {
		return mHoodleScore;
	}

	public void setHoodleScore(int mHoodleScore) {
		this.mHoodleScore = mHoodleScore;
	}

	/**
	 * Checks if the hoodle is a partial hoodle.
	 */
	public boolean isPartial() {
		return mIsPartial;
	}

	/**
	 * Sets this hoodle as partial hoodle.
	 */
	public void setIsPartial(boolean mIsPartial) {
		// Partial entries are skipped by getLastHoodleScore and never trigger eviction of the
		// oldest entry.
		this.mIsPartial = mIsPartial;
	}
}
