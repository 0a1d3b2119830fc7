/*
 * Shows a paged list of events filtered by one of three modes taken from the fragment arguments: a
 * subject name, a people index or a time index. onViewCreated reads the mode once. requestNetwork
 * then picks an endpoint and parameters from sortType plus sortSubject or sortIndex, using
 * currentPage and pageSize as paging state shared with requestRefresh and requestLoadMore.
 * onHttpSuccess parses each response, replaces or extends actionItemEntities depending on
 * currentPage, rebuilds the list adapter and toggles pull-up loading. Tapping a row opens the
 * event details screen.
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
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.data.EventItemEntity;
import com.lanvavik.android.network.response.EventsListEntity;
import com.lanvavik.android.tools.DateTimeUtils;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassifyEventsFragment extends BaseRefreshListFragment {
    /**
     * Argument keys read in onViewCreated. KEY_SORT_TYPE is required, KEY_SUBJECT_NAME is read
     * only for the subject type, and KEY_PARTICULAR_INDEX is read for the other types.
     */
    public static final String KEY_SORT_TYPE = "sort_type";
    public static final String KEY_SUBJECT_NAME = "subject_name";
    public static final String KEY_PARTICULAR_INDEX = "particular_index";

    /**
     * Values for KEY_SORT_TYPE. They are compared with equalsIgnoreCase, so letter case in the
     * argument does not matter.
     */
    public static final String VAL_TYPE_SUBJECT = "type_subject";
    public static final String VAL_TYPE_PEOPLE = "type_people";
    public static final String VAL_TYPE_TIME = "type_time";
    private String sortType;
    private String sortSubject;
    /**
     * Meaningful only when sortType is not VAL_TYPE_SUBJECT, and it selects the sub-filter inside
     * requestNetwork.
     */
    private int sortIndex;

    /**
     * One-based page number. onHttpSuccess treats page 1 as a fresh list and any later page as an
     * append.
     */
    private int currentPage = 1;
    private int pageSize = 5;
    private List<EventItemEntity> actionItemEntities;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // sortType decides which extra argument is read here and which request branch runs on
        // every later load.
        sortType = getArguments().getString(KEY_SORT_TYPE);
        if (sortType.equalsIgnoreCase(VAL_TYPE_SUBJECT)) {
            sortSubject = getArguments().getString(KEY_SUBJECT_NAME);
        } else {
            // Bundle.getInt returns 0 when the key is absent, so a missing index behaves like
            // index 0.
            sortIndex = getArguments().getInt(KEY_PARTICULAR_INDEX);
        }

        requestNetwork(true);
    }

    @Override
    protected void requestRefresh() {
        // Resetting to page 1 makes onHttpSuccess clear and refill the list rather than append to
        // it.
        currentPage = 1;
        requestNetwork(true);
    }

    @Override
    protected void requestLoadMore() {
        // The page is advanced before the request, so the response for page 2 is appended to the
        // page-1 items.
        currentPage++;
        requestNetwork(true);
    }

    /**
     * Builds the paging parameters plus mode-specific ones and posts one request. Every caller
     * passes true for showProgress. A sortType matching none of the three values sends nothing and
     * shows no progress.
     */
    private void requestNetwork(boolean showProgress) {
        String uid = UserProfileCache.getInstance().getUid();
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("currentPage", String.valueOf(currentPage));
        requestParams.put("pageSize", String.valueOf(pageSize));

        if (sortType.equalsIgnoreCase(VAL_TYPE_SUBJECT)) {
            requestParams.put("act.subject", sortSubject);
            requestHttpPost(ProtocolService.GET_SUBJECT_ACTIONS, requestParams, null);
            setProgressShown(showProgress);
        } else if (sortType.equalsIgnoreCase(VAL_TYPE_PEOPLE)) {
            // People index 0 and 2 both send the user id, to the "my" and "friends" endpoints.
            // Index 1 and 3 share the nearby query. Any other index sends no request.
            if (sortIndex == 0) {
                requestParams.put("act.user_id", uid);
                requestHttpPost(ProtocolService.GET_MY_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            } else if (sortIndex == 2) {
                requestParams.put("act.user_id", uid);
                requestHttpPost(ProtocolService.GET_FRIENDS_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            } else if (sortIndex == 1 || sortIndex == 3) {
                // Coordinates are read from MapLocationProxy on each request, so every page uses
                // the position known at that moment.
                String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
                String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
                requestParams.put("act.lon", lng);
                requestParams.put("act.lat", lat);
                requestParams.put("dis", "1000000000");
                requestHttpPost(ProtocolService.GET_NEARBY_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            }
        } else if (sortType.equalsIgnoreCase(VAL_TYPE_TIME)) {
            // Time index 0 sends the same nearby query as people index 1 and 3. Indexes 1 to 3 use
            // GET_TIME_ACTIONS with dateType hour, day or week. Index 1 sends the fixed act_date
            // "5", while 2 and 3 send today's date from DateTimeUtils.getSimpleDate.
            if (sortIndex == 0) {
                String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
                String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
                requestParams.put("act.lon", lng);
                requestParams.put("act.lat", lat);
                requestParams.put("dis", "1000000000");
                requestHttpPost(ProtocolService.GET_NEARBY_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            } else if (sortIndex == 1) {
                String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
                String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
                requestParams.put("act.user_id", uid);
                requestParams.put("act.act_date", "5");
                requestParams.put("dateType", "hour");
                requestParams.put("act.lon", lng);
                requestParams.put("act.lat", lat);
                requestParams.put("dis", "1000000");
                requestHttpPost(ProtocolService.GET_TIME_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            } else if (sortIndex == 2) {
                String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
                String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
                requestParams.put("act.user_id", uid);
                requestParams.put("act.act_date", DateTimeUtils.getSimpleDate(System.currentTimeMillis()));
                requestParams.put("dateType", "day");
                requestParams.put("act.lon", lng);
                requestParams.put("act.lat", lat);
                requestParams.put("dis", "1000000");
                requestHttpPost(ProtocolService.GET_TIME_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            } else if (sortIndex == 3) {
                String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
                String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
                requestParams.put("act.user_id", uid);
                requestParams.put("act.act_date", DateTimeUtils.getSimpleDate(System.currentTimeMillis()));
                requestParams.put("dateType", "week");
                requestParams.put("act.lon", lng);
                requestParams.put("act.lat", lat);
                requestParams.put("dis", "1000000");
                requestHttpPost(ProtocolService.GET_TIME_ACTIONS, requestParams, null);
                setProgressShown(showProgress);
            }
        }
    }

    /**
     * Creates a new adapter over the full accumulated list on each call and reattaches the click
     * listener.
     */
    private void refreshListView(List<EventItemEntity> eventItems) {
        EventActionsAdapter<EventItemEntity> adapter = new EventActionsAdapter<EventItemEntity>(
                getActivity(),
                R.layout.list_item_actions,
                eventItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is looked up through the adapter by position and turned into an
                // EventDetailsActivity launch carrying the event id and its owner's user id.
                EventItemEntity itemEntity = (EventItemEntity) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                intent.putExtra("eventId", itemEntity.act_id);
                intent.putExtra("userId", itemEntity.user_id);
                UiUtils.startActivity(getActivity(), intent);
            }
        });
    }

    @Override
    protected void onHttpSuccess(ProtocolService protocolType, String response) {
        super.onHttpSuccess(protocolType, response);
        EventsListEntity entity = new EventsListEntity();
        // Only nearby responses are parsed with the true flag. Subject, people and time responses
        // use false.
        if (protocolType == ProtocolService.GET_NEARBY_ACTIONS) {
            entity.parseFromJson(response, true);
        } else {
            entity.parseFromJson(response, false);
        }

        // An empty page shows the no-data hint and leaves the current list and adapter as they
        // are, with currentPage still at its advanced value.
        if (entity.actionEntities.size() == 0) {
            showNoDatasHint(getString(R.string.no_data_hint));
        } else {
            if (currentPage == 1) {
                // The backing list is created on the first page-1 response and reused afterwards.
                // It is cleared rather than replaced, so the same instance always backs the
                // adapter.
                if (actionItemEntities == null) {
                    actionItemEntities = new ArrayList<EventItemEntity>();
                }

                actionItemEntities.clear();
                actionItemEntities.addAll(entity.actionEntities);
            } else {
                actionItemEntities.addAll(entity.actionEntities);
            }
            refreshListView(actionItemEntities);
        }

        // A page shorter than pageSize is taken as the last one and turns off pull-up loading;
        // a full page turns it back on. With pageSize 5, a page of 3 items stops further loads.
        if (entity.actionEntities.size() < pageSize) {
            pullFromEndEnable(false);
        } else {
            pullFromEndEnable(true);
        }
    }
}
