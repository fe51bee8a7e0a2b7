package com.norlenia.model;

public class TopContactModel implements Comparable<TopContactModel> {
	private String mPhoneNumber;
	/**
	 * Stays 0 until set.
	 */
	private int duration;
	
	public TopContactModel(String phoneNumber){
		this.mPhoneNumber = phoneNumber;
	}

	/**
	 * @return the mPhoneNumber
	 */
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	/**
	 * Orders contacts by descending duration.
	 */
	@Override
	public int compareTo(TopContactModel another) {
		// Durations 300 and 120 sort 300 first. Equal durations give 0 whatever the phone number.
		if(another.getDuration() < this.getDuration()){
			return -1;
		}else if(another.getDuration() == this.getDuration()){
			return 0;
		}else{
			return 1;
		}
	}
}
