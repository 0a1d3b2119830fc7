/*
 * Response data holder with one public integer field, coffeeid.
 */
package com.lanvavik.android.network.response;

public class WriteOpinionEntity {
	public int coffeeid;
}
