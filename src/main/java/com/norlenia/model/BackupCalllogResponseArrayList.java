/*
 * Wraps a list of call-log records held in the field call_entry; getList returns that same list,
 * or null if it was never set.
 */
package com.norlenia.model;

import java.util.ArrayList;

public class BackupCalllogResponseArrayList {

	ArrayList<BackupCallLogModel> call_entry;

	public ArrayList<BackupCallLogModel> getList() {
		return call_entry;
	}

}
