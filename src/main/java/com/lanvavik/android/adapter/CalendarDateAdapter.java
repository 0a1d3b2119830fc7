/*
 * Backs a month grid of day cells from a cell list plus the month's length and the number of
 * leading cells before day 1. Cells inside that range are drawn black with an optional event-count
 * badge from eventMap and report clicks to a CalendarItemClickListener; other cells stay gray and
 * inert. updateCalendarEvent swaps in a new count map and redraws. The map is read at bind and
 * click time and the listener at click time, so either may be set after construction.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.tools.CalendarUnits;

import java.util.List;
import java.util.Map;

public class CalendarDateAdapter extends BaseAdapter {
    List<CalendarUnits.CalendarItem> dayNumber;
    Context mContext;
    Map<String, Integer> eventMap;
    int daysOfMonth;
    /**
     * Count of leading cells before day 1; positions dayOfWeek through dayOfWeek + daysOfMonth - 1
     * are the current month.
     */
    int dayOfWeek;
    private CalendarItemClickListener listener;

    public CalendarDateAdapter(Context context, List<CalendarUnits.CalendarItem> days, int daysOfMonth, int dayOfWeek) {
        dayNumber = days;
        mContext = context;
        this.daysOfMonth = daysOfMonth;
        this.dayOfWeek = dayOfWeek;
    }

    public void updateCalendarEvent(Map<String, Integer> map) {
        this.eventMap = map;
        notifyDataSetChanged();
    }

    public void setCalendarItemClickListener(CalendarItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dayNumber.size();
    }

    @Override
    public Object getItem(int position) {
        return dayNumber.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_calendar, null);

        }
        final CalendarUnits.CalendarItem item = dayNumber.get(position);
        TextView dayCount = (TextView) view.findViewById(R.id.tv_calander);
        String days = String.valueOf(item.day);
        dayCount.setText(days);
        // Color and badge are reset on every bind because a recycled cell may still carry black
        // text or a visible count from an earlier day.
        dayCount.setTextColor(Color.GRAY);
        TextView event = (TextView) view.findViewById(R.id.tv_event);
        event.setVisibility(View.GONE);
        // Only days of the current month are highlighted and clickable
        if (position < daysOfMonth + dayOfWeek && position >= dayOfWeek) {
            dayCount.setTextColor(mContext.getResources().getColor(R.color.common_black));
        } else {
            // Adjacent-month cells stop here: gray, no badge, and no click listener.
            view.setOnClickListener(null);
            return view;
        }
        // Builds the key with zero-padded month and day, so month 5, day 7 becomes the year
        // followed by -05-07; eventMap keys must use this exact form to match.
        final String keyEvent = String.format("%d-%02d-%02d", item.year, item.month, item.day);
        if (eventMap != null && eventMap.containsKey(keyEvent)) {
            String eventDay = String.valueOf(eventMap.get(keyEvent));
            event.setVisibility(View.VISIBLE);
            event.setText(eventDay);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The count stays 0 when no map has been set or the day has no entry.
                    int count = 0;
                    if (eventMap != null && eventMap.containsKey(keyEvent)) {
                         count = eventMap.get(keyEvent);
                    }
                    listener.onCalendarItemClicked(keyEvent, count);
                }

            }
        });
        return view;
    }


    public interface CalendarItemClickListener {

        public void onCalendarItemClicked(String keyEvent, int value);
    }
}
