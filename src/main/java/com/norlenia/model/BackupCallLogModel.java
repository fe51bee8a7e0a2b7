/*
 * Holds one call-log record for backup and turns it into ContentValues keyed by the platform
 * CallLog.Calls columns. A record is built either with one cached display name or with separate
 * first and last names. The name getters fill in whichever form is missing on first access and
 * store it, so later calls return the stored value.
 */
package com.norlenia.model;

import android.content.ContentValues;
import android.provider.CallLog;

import com.norlenia.storage.common.ContentValueHolder;
import com.norlenia.utils.NameParseHelper;
import com.norlenia.utils.Utilities;

public class BackupCallLogModel extends ContentValueHolder {
	private String cachedName;
	private String first_name;
	private String last_name;
	private final String phone_number;
	private final long call_time;
	private final int call_type;
	private final int duration;


	public BackupCallLogModel(String number, long time, int type,int duration, String cachedName) {
		this.phone_number = number;
		this.call_time = time;
		this.call_type = type;
		this.duration = duration;
		this.cachedName = cachedName;
	}

	public BackupCallLogModel(String number, long time, int type, int duration, String first_name, String last_name) {
		this.phone_number = number;
		this.call_time = time;
		this.call_type = type;
		this.duration = duration;
		this.first_name = first_name;
		this.last_name = last_name;
	}

	/**
	 * Builds a name only when none is stored. First "Ann" and last "Lee" give "Ann Lee", and a
	 * lone first or last name is used as is. With neither, the null or empty value is returned
	 * unchanged.
	 */
	public String getCachedName() {
		if(Utilities.isEmpty(cachedName)) {
			if(!Utilities.isEmpty(first_name) && !Utilities.isEmpty(last_name)) {
				cachedName = first_name + " " + last_name;
			} else if(!Utilities.isEmpty(first_name)) {
				cachedName = first_name;
			} else if(!Utilities.isEmpty(last_name)) {
				cachedName = last_name;
			}
		}
		return cachedName;
	}

	/**
	 * Parses the cached name only when no first name is stored. The parse result is kept, but an
	 * empty result leaves the condition true, so the parse repeats on the next call.
	 */
	public String getFirstName() {
		if(Utilities.isEmpty(first_name) && !Utilities.isEmpty(cachedName)) {
			NameParseHelper nameHelper = new NameParseHelper();
			nameHelper.parseName(cachedName);
			first_name = nameHelper.getFirstName();
		}
		return first_name;
	}

	/**
	 * Works like getFirstName, but takes the last name from the parse.
	 */
	public String getLastName() {
		if(Utilities.isEmpty(last_name) && !Utilities.isEmpty(cachedName)) {
			NameParseHelper nameHelper = new NameParseHelper();
			nameHelper.parseName(cachedName);
			last_name = nameHelper.getLastName();
		}
		return last_name;
	}

	public int getCall_type() {
		return call_type;
	}

	public int getDuration() {
		return duration;
	}

	public long getDate() {
		return call_time;
	}

	public String getNumber() {
		return phone_number;
	}

	/**
	 * Column keys come from CallLog.Calls, so these values fit the system call log. CACHED_NAME
	 * goes through getCachedName, which may store a built name as a side effect.
	 */
	@Override
	public ContentValues getContentvalues() {
		ContentValues cv = new ContentValues();

		cv.put(CallLog.Calls.NUMBER, getNumber());
		cv.put(CallLog.Calls.DATE, getDate());
		cv.put(CallLog.Calls.TYPE, getCall_type());
		cv.put(CallLog.Calls.DURATION, getDuration());
		cv.put(CallLog.Calls.CACHED_NAME, getCachedName());
		return cv;
	}
}
