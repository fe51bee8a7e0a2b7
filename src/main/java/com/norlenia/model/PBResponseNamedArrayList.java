/*
 * Wraps a list of phonebook responses held in the field contact_entry; getList returns that same
 * list, or null if unset.
 */
package com.norlenia.model;

import java.util.ArrayList;

public class PBResponseNamedArrayList {

	ArrayList<PhoneBookResponse> contact_entry;

	public ArrayList<PhoneBookResponse> getList(){
		return contact_entry;
	}
}
