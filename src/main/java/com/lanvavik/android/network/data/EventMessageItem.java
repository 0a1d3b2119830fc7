/*
 * Holds one event message, filled by EventMessagesEntity, with its timestamp split into date and
 * time.
 */
package com.lanvavik.android.network.data;

public class EventMessageItem {
	public String date;
	public int userid;
	public String time;
	public String content;
	public String nikename;
	public String replynikename;
	public int id;
}
