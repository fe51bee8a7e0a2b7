/*
 * Holds a phonebook entry's local id, category and value, plus a hash that is computed only on
 * demand from those three fields.
 */
package com.norlenia.model;

/**
 * Holds the basic data of a phonebook entry
 * required for the phonebook library.
 */
public class PhoneBookEntry
{
	private String _localUID;
	private int _category;
	private String _value;
	private long _hashCode;

	public PhoneBookEntry()
	{
		
	}
	
	public int getCategory() {
		return _category;
	}
	
	public void setCategory(int _category) {
		this._category = _category;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		this._value = value;
	}
	
	public String getLocalUID() {
		return _localUID;
	}

	public void setLocalUID(String _localUID) {
		this._localUID = _localUID;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("\nlocalUID-> "+_localUID);
		str.append("\nCategory-> "+_category);
		str.append("\nValue-> "+_value);
		return str.toString();
	}
	
	/**
	 * Returns the value stored by the last calculateHashCode call, or 0 before any call. Changing
	 * a field leaves this value stale until the hash is recalculated.
	 */
	public long getHashcode() {
		return _hashCode;
	}
	
	public long calculateHashCode() {
		// Adds the String hash codes of the id and value, skipping either one if null, and then
		// adds 13 times the category. For example, null id, null value and category 2 give 26. The
		// sum is kept in a long, so the int terms do not wrap, and it is both stored and returned.
		long hashCode = 0;
		if(_localUID != null) {
			hashCode += _localUID.hashCode();			
		}
		if(_value != null) { 
			hashCode += _value.hashCode();
		}
		hashCode +=  13 * _category;
		_hashCode = hashCode;
		return _hashCode;
	}
}
