/*
 * Carries a single response string with a getter and a setter; it is null until set.
 */
package com.norlenia.model;

public class ClearCalllogResponse {
	String response;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
