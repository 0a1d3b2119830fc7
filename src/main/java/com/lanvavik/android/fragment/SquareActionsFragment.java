/*
 * Shows a paged list of events near the device's position, starting from the last cached first
 * page so the list is not blank while the network request runs. Location tracking starts when the
 * view is created, and after a delay a Handler message sends the user's coordinates to the profile
 * service. The page counter is shared between refresh, load more and failure handling. Refresh
 * resets it to 1, load more raises it and a failed load more lowers it again. onHttpSuccess uses
 * the counter to decide whether to replace or append the list and whether to update the cache.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.EventDetailsActivity;
import com.lanvavik.android.activity.ImgPreviewActivity;
import com.lanvavik.android.adapter.EventActionsAdapter;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.EventItemEntity;
import com.lanvavik.android.network.response.EventsListEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SquareActionsFragment extends BaseRefreshListFragment {

	private Handler mUploadHandler;
	private int currentPage = 1;
	private int pageSize = 10;
	private List<EventItemEntity> actionItemEntities;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Parses the cached first page, so actionItemEntities may be filled before any request is
		// made; onViewCreated uses it to decide whether to show a progress view.
		actionItemEntities = this.loadItemsFromDBCache();
		currentPage = 1;
		// start location
		MapLocationProxy.getInstance().startLocation(getActivity());

		bindHandler();
		// upload the user's position after a short delay
		mUploadHandler.sendEmptyMessageDelayed(1, 2000L);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing the pending message stops the upload from firing after the view is gone.
		mUploadHandler.removeMessages(1);
	}

	@Override
	protected void onHttpFailure(int statusCode, Throwable error) {
		super.onHttpFailure(statusCode, error);
		// The page that failed is asked for again by the next load.
		if (isLoadMore && currentPage > 1) {
			currentPage--;
		}
	}

	private void bindHandler() {
		mUploadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					String selfUid = UserProfileCache.getInstance().getUid();
					// An empty uid skips the upload entirely, and nothing reschedules it.
					if (!TextUtils.isEmpty(selfUid)) {
						updateUserGPS(selfUid);
					}
				}

			}
		};
	}

	private void updateUserGPS(String uid) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.token", UserProfileCache.getInstance().getToken());
		requestParams.put("member.user_id", uid);
		// The coordinates are whatever MapLocationProxy holds at the moment the message is
		// handled.
		requestParams.put("member.lat", String.valueOf(MapLocationProxy.getInstance().getGeoLat()));
		requestParams.put("member.lon", String.valueOf(MapLocationProxy.getInstance().getGeoLng()));
		requestHttpPost(Protocol.ProtocolService.USER_UPDATE_PROFILE, requestParams, null);
		setProgressShown(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		D.loge("SquareActionsFragment onViewCreated...");

		// Cached items are shown at once and refreshed without a progress view; with no cache the
		// first request shows progress.
		if (actionItemEntities != null && !actionItemEntities.isEmpty()) {
			refreshListView(actionItemEntities);
			requestNetwork(false);
		} else {
			requestNetwork(true);
		}
	}

	@Override
	protected void requestRefresh() {
		currentPage = 1;
		requestNetwork(false);
	}

	@Override
	protected void requestLoadMore() {
		currentPage++;
		requestNetwork(false);
	}

	/**
	 * The cache key is the service name, the same key written in onHttpSuccess. If the cached text
	 * is empty the entity is left unparsed and whatever list it holds is returned.
	 */
	private List<EventItemEntity> loadItemsFromDBCache() {
		String rawResponse = HttpRawResponseCache.getInstance().getHttpDataResponse(
				Protocol.ProtocolService.GET_NEARBY_ACTIONS.toString());
		D.loge(rawResponse);
		EventsListEntity entity = new EventsListEntity();
		if (!TextUtils.isEmpty(rawResponse))
			entity.parseFromJson(rawResponse, true);
		return entity.actionEntities;
	}

	private void requestNetwork(boolean hasProgress) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("currentPage", String.valueOf(currentPage));
		requestParams.put("pageSize", String.valueOf(pageSize));

		// Position is read on every request, so refresh and load more use the device's latest
		// known location.
		String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
		String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
		requestParams.put("act.lon", lng);
		requestParams.put("act.lat", lat);
		requestParams.put("dis", "1000000000");
		requestHttpPost(Protocol.ProtocolService.GET_NEARBY_ACTIONS, requestParams, null);
		setProgressShown(hasProgress);
	}

	private void refreshListView(List<EventItemEntity> eventItems) {

		// A new adapter is built for each update, which resets the scroll position; onHttpSuccess
		// moves it back with setListSelection.
		EventActionsAdapter<EventItemEntity> adapter = new EventActionsAdapter<EventItemEntity>(getActivity(),
				R.layout.list_item_actions, eventItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventItemEntity itemEntity = (EventItemEntity) parent.getAdapter().getItem(position);
				// jump to event details
				Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
				intent.putExtra("eventId", itemEntity.act_id);
				intent.putExtra("userId", itemEntity.user_id);
				UiUtils.startActivity(getActivity(), intent);
			}
		});
		adapter.setParentFragment(this);
	}

	public void toImagePreviewActivity(ArrayList<String> imageUrls) {
		Intent intent = new Intent(getActivity(), ImgPreviewActivity.class);
		intent.putStringArrayListExtra("image_urls", imageUrls);
		UiUtils.startActivity(getActivity(), intent);
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String response) {
		super.onHttpSuccess(protocolType, response);
		if (protocolType == Protocol.ProtocolService.GET_NEARBY_ACTIONS) {
			EventsListEntity entity = new EventsListEntity();
			entity.parseFromJson(response, true);
			if (actionItemEntities == null) {
				actionItemEntities = new ArrayList<EventItemEntity>();
			}
			// Only a non-empty first page replaces the list and the cache; an empty first page
			// keeps the items already shown.
			if (currentPage == 1 && entity.actionEntities.size() > 0) {
				actionItemEntities.clear();
				HttpRawResponseCache.getInstance().updateHttpResponseCache(protocolType.toString(), response);
			}
			// Example: with 10 items held, a page 2 reply of 10 gives offset 10 and a 20-item
			// list, and the selection moves to index 10, the first new row.
			int offset = actionItemEntities.size();
			actionItemEntities.addAll(entity.actionEntities);
			refreshListView(actionItemEntities);
			if (offset > 0)
				setListSelection(offset);
			// A short page ends paging. With pageSize 10, a reply of 4 items disables load more,
			// while a reply of 10 keeps it on.
			if (entity.actionEntities.size() < pageSize) {
				pullFromEndEnable(false);
			} else {
				pullFromEndEnable(true);
			}
		}
	}

}
