package com.norlenia.model;

public class HolaaTokenModel {
	private String token;
	private String expires_in;

	public String getToken() {
		return token;
	}

	public long getExpirationTime() {
		// Expire one minute early to stay on the safe side
		long millis = 60000L;
		// Treats expires_in as milliseconds. "3600000" gives now plus 3,540,000.
		return System.currentTimeMillis() + (Long.parseLong(expires_in) - millis);
	}
}
