/*
 * Immutable record of a call-log entry's number, time and type, plus an action code. The action is
 * always "D", because no constructor or setter changes it.
 */
package com.norlenia.model;

public class ClearCallLogModel {
	private final String phone_number;
	private final long call_time;
	private final int call_type;
	private String action = "D";

	public ClearCallLogModel(String number, long time, int type) {
		this.phone_number = number;
		this.call_time = time;
		this.call_type = type;
	}

	public int getCall_type() {
		return call_type;
	}

	public long getDate() {
		return call_time;
	}

	public String getNumber() {
		return phone_number;
	}

	public String getAction() {
		return action;
	}

}
