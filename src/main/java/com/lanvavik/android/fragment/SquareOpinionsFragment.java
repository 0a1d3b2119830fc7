/*
 * Shows a paged list of user opinions, first from the locally cached page-one response and then
 * from the server. On view creation the cached items are shown and a quiet request is made; with
 * no cache the request shows progress instead. Refresh resets the page to 1 and load-more advances
 * it. onHttpSuccess merges each response into userOpinionItems: a non-empty page 1 replaces the
 * list and the cache, and later pages are appended. Tapping an item stores it in UserProfileCache
 * and opens GeneralSubActivity, which hosts one of two detail fragments.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.ImgPreviewActivity;
import com.lanvavik.android.adapter.OpinionsAdapter;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.OpinionsEntity;
import com.lanvavik.android.network.response.OpinionsEntity.UserOpinionItem;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户动态列表
 */
public class SquareOpinionsFragment extends BaseRefreshListFragment {

	/**
	 * 1-based page sent as currentPage. It is reset to 1 on view creation and on refresh, and
	 * incremented before a load-more request.
	 */
	private int currentPage = 1;
	/**
	 * Items per page. A response shorter than this turns off pull-up loading in onHttpSuccess.
	 */
	private int pageSize = 10;
	/**
	 * Items gathered across all pages so far. Every refresh rebinds this same list to a new
	 * adapter.
	 */
	private List<UserOpinionItem> userOpinionItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view= super.onCreateView(inflater, container, savedInstanceState);
		// Reading the cache here, before onViewCreated, lets the cached items be shown before any
		// request returns.
		userOpinionItems = loadItemsFromDBCache();
		currentPage = 1;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		D.loge("SquareOpinionsFragment onViewCreated...");
		// With cached items on screen the request runs without progress; an empty screen shows
		// progress while loading.
		if(userOpinionItems!=null && !userOpinionItems.isEmpty()){
			refreshListView(userOpinionItems);
			requestNetwork(false);
		}else{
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
		// The page advances before the request, so onHttpSuccess sees currentPage above 1 and
		// appends rather than replaces.
		currentPage = currentPage + 1;
		requestNetwork(false);
	}

	/**
	 * Parses the raw response stored under the GET_ALL_OPINIONS key. When nothing is stored, it
	 * returns the items of an entity that was never parsed.
	 */
	private List<UserOpinionItem> loadItemsFromDBCache() {
		String rawResponse = HttpRawResponseCache.getInstance().getHttpDataResponse(
				Protocol.ProtocolService.GET_ALL_OPINIONS.toString());
		OpinionsEntity entity=new OpinionsEntity();
		if (!TextUtils.isEmpty(rawResponse)) {
			entity.parseFromJson(rawResponse);
		}
		return entity.opinionItems;
	}

	private void requestNetwork(boolean showProgress) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("currentPage", String.valueOf(currentPage));
		requestParams.put("pageSize", String.valueOf(pageSize));
		requestParams.put("returnType", "LIST");
		requestParams.put("userid", "1");
		requestHttpPost(Protocol.ProtocolService.GET_ALL_OPINIONS,
				requestParams,null);
		// The progress state is set after the request is issued.
		setProgressShown(showProgress);
	}

	private void refreshListView(List<UserOpinionItem> opinionItems) {
		// A new adapter is built on every call, so onHttpSuccess restores the position afterwards
		// with setListSelection.
		OpinionsAdapter<UserOpinionItem> adapter = new OpinionsAdapter<UserOpinionItem>(
				getActivity(), opinionItems);
		// The adapter receives this fragment, whose public toImagePreviewActivity is the image
		// entry point.
		adapter.setParentFragment(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserOpinionItem opinionItem=(UserOpinionItem)parent.getAdapter().getItem(position);
				// The chosen item is handed over through UserProfileCache; the intent carries only
				// the title and the fragment class name.
				UserProfileCache.getInstance().setCurrentOpinion(opinionItem);
				Intent intent=new Intent(getActivity(), GeneralSubActivity.class);
				intent.putExtra("key_title", getString(R.string.title_action_details));
				// pin_num above 0 opens OpinionDetailsFragment, otherwise OpinionDetails2Fragment.
				// For example, pin_num 3 opens the first and 0 opens the second.
				if(opinionItem.pin_num>0){
					intent.putExtra("key_class", OpinionDetailsFragment.class.getName());
				}else{
					intent.putExtra("key_class", OpinionDetails2Fragment.class.getName());
				}
				UiUtils.startActivity(getActivity(), intent);
			}
		});
	}

	/**
	 * 跳转到图片预览功能
	 */
	public void toImagePreviewActivity(ArrayList<String> imageUrls) {
		Intent intent = new Intent(getActivity(), ImgPreviewActivity.class);
		intent.putStringArrayListExtra("image_urls", imageUrls);
		UiUtils.startActivity(getActivity(), intent);
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String response) {
		super.onHttpSuccess(protocolType, response);
		if (protocolType == Protocol.ProtocolService.GET_ALL_OPINIONS) {
			OpinionsEntity entity = new OpinionsEntity();
			entity.parseFromJson(response);
			// Created here when the cache supplied no list.
			if(userOpinionItems==null){
				userOpinionItems=new ArrayList<UserOpinionItem>();
			}
			// Only a non-empty first page clears the old items and overwrites the cache. An empty
			// page 1 leaves the current items and the cache as they were.
			if(currentPage==1){
				if(entity.opinionItems.size()>0){
					userOpinionItems.clear();
					HttpRawResponseCache.getInstance().updateHttpResponseCache(
							protocolType.toString(), response);
				}
			}
			// offset is the item count before appending. Example: 10 items held and page 2 returns
			// 10, so the selection moves to index 10, the first new item. After a page-1 replace
			// the offset is 0 and no jump happens.
			int offset=userOpinionItems.size();
			userOpinionItems.addAll(entity.opinionItems);
			refreshListView(userOpinionItems);
			if(offset>0){
				setListSelection(offset);
			}
			// A short page is taken as the last one. Example: pageSize 10 with 7 returned turns
			// load-more off.
			if (entity.opinionItems.size() < pageSize) {
				pullFromEndEnable(false);
			} else {
				pullFromEndEnable(true);
			}

		}
	}

}
