/*
 * Holds a country's name, its numeric dialing prefix and its code, with a plain getter and setter
 * for each.
 */
package com.norlenia.model;

public class CountryModel {
	private String CountryName;
	private int CountryPrefix;
	private String CountryCode;

	public String getCountryName() {
		return CountryName;
	}

	public void setCountryName(String countryName) {
		CountryName = countryName;
	}

	public int getCountryPrefix() {
		return CountryPrefix;
	}

	public void setCountryPrefix(int countryPrefix) {
		CountryPrefix = countryPrefix;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String countryCode) {
		CountryCode = countryCode;
	}

	@Override
	public String toString() {
		// Renders the name and prefix, e.g. name "France" with prefix 33 gives "France (+33)". A
		// null name appears as "null".
		StringBuilder st = new StringBuilder();
		st.append(this.getCountryName()).append(" (+").append(this.getCountryPrefix()).append(")");
		return st.toString();
	}
}
