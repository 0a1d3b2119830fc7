/*
 * Carries a single string field named Result and has no parsing of its own.
 */
package com.lanvavik.android.network.response;

public class FeedBackEntity {
	public String Result;
}
