/*
 * Pairs an int local id with a long global id, both readable only through getters.
 */
package com.norlenia.model;

public class PhoneBookResponse {

	private int luid;
	private long guid;
	public int getLuid() {
		return luid;
	}
	public long getGuid() {
		return guid;
	}
}
