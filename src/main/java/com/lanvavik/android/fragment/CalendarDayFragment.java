/*
 * Lists the events of one calendar day for the current user. The day string comes from the
 * fragment arguments under KEY_CALENDAR_DAY and is posted with the user id to GET_MY_CALENDAR
 * without a response class. The base class therefore skips Gson parsing, and this class parses the
 * raw body with EventsListEntity. The parsed list is kept in a field, shown through
 * EventActionsAdapter and reused when the view is recreated; tapping an item opens
 * EventDetailsActivity. Only pull from the top is allowed, and it repeats the request without the
 * progress overlay.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.EventDetailsActivity;
import com.lanvavik.android.adapter.EventActionsAdapter;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.EventItemEntity;
import com.lanvavik.android.network.response.EventsListEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarDayFragment extends BaseRefreshListFragment {

    public static final String KEY_CALENDAR_DAY = "calendar_day";
    public static final String KEY_EVENT_COUNT = "event_count";
    /**
     * Last parsed events; kept across view recreation so onViewCreated can rebuild the list
     * without a new request.
     */
    private List<EventItemEntity> actionItemEntities;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pullFromEndEnable(false);
        // A non-empty cached list is shown at once; a null or empty one triggers a request with
        // the progress overlay.
        if (actionItemEntities != null && !actionItemEntities.isEmpty()) {
            refreshListView(actionItemEntities);
        } else {
            requestNetwork(true);
        }
    }

    @Override
    protected void requestRefresh() {
        requestNetwork(false);
    }

    private void requestNetwork(boolean isProgressShown) {
        // Requires arguments with KEY_CALENDAR_DAY set before the view is created.
        String targetDay = getArguments().getString(KEY_CALENDAR_DAY);

        String uid = UserProfileCache.getInstance().getUid();

        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("act.user_id", uid);
        reqParams.put("dateType", "day");
        reqParams.put("act.act_date", targetDay);
        reqParams.put("isValid", "0");
        // A null class makes the base onHttpSuccess(String) return right after hiding progress,
        // leaving parsing to the override below.
        requestHttpPost(Protocol.ProtocolService.GET_MY_CALENDAR, reqParams, null);
        // Called after the request; a pull refresh passes false, so only the pull spinner is
        // visible.
        setProgressShown(isProgressShown);
    }

    private void refreshListView(List<EventItemEntity> actionItemEntities) {
        // A new adapter is built on each call, replacing the previous list contents.
        EventActionsAdapter<EventItemEntity> adapter = new EventActionsAdapter<EventItemEntity>(
                getActivity(), R.layout.list_item_actions, actionItemEntities);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                EventItemEntity item = (EventItemEntity) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                // Passes the item's act_id and user_id as the eventId and userId extras.
                intent.putExtra("eventId", item.act_id);
                intent.putExtra("userId", item.user_id);
                UiUtils.startActivity(getActivity(), intent);
            }

        });
    }

    @Override
    protected void onHttpSuccess(Protocol.ProtocolService protocolType, String response) {
        // Super hides progress and ends the pull refresh before the list is replaced.
        super.onHttpSuccess(protocolType, response);

        if (protocolType == Protocol.ProtocolService.GET_MY_CALENDAR) {
            EventsListEntity eventsListEntity = new EventsListEntity();
            eventsListEntity.parseFromJson(response, false);
            this.actionItemEntities = eventsListEntity.actionEntities;
            refreshListView(actionItemEntities);
            // An empty result shows the no_data_hint text; otherwise the hint is hidden.
            if (eventsListEntity.actionEntities.size() == 0) {
                showNoDatasHint(getString(R.string.no_data_hint));
            } else {
                setNoDatasLayoutVisibility(View.GONE);
                D.loge("actions count:" + actionItemEntities.size());
            }
        }
    }
}
