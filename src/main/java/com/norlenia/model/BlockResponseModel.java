/*
 * Holds one blocked phone number and a list of blocked phone numbers, with a getter and setter for
 * each. Both stay null until set, and the setter stores the list reference it is given rather than
 * a copy.
 */
package com.norlenia.model;

import java.util.List;

public class BlockResponseModel {
	private String blocked_phone_number;
	private List<String> blocked_phone_numbers;

	public String getBlockedPhoneNumber() {
		return blocked_phone_number;
	}

	public void setBlockedPhoneNumber(String blocked_phone_number) {
		this.blocked_phone_number = blocked_phone_number;
	}

	public List<String> getBlockedPhoneNumbers() {
		return blocked_phone_numbers;
	}

	public void setBlockedPhoneNumbers(List<String> blocked_phoneNumbers) {
		this.blocked_phone_numbers = blocked_phoneNumbers;
	}
}
