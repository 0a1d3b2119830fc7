/*
 * Plain holder for a single result string, with no parsing of its own.
 */
package com.lanvavik.android.network.response;

public class ResetPwdEntity {

	public String result;

	public ResetPwdEntity() {
	}

}
