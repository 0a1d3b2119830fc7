/*
 * Holds one calendar entry: MyCalendarsEntity fills it field by field from an event object and a
 * user object.
 */
package com.lanvavik.android.network.data;

public class CalendarItemEntity {
	public int key;
	public int act_id;
	public String act_date;
	public String act_day;
	public String act_time;
	public String subject;
	public String info;
	public String image_url;
	public String user_id;
	public String user_image_url;
}
