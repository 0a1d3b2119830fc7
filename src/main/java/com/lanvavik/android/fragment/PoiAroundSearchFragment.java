/*
 * Searches AMap points of interest of the type given in the fragment arguments, within 2000 m of
 * the argument coordinates, in the city stored in preferences ("北京市" if none). The results are
 * shown in a list. Tapping one posts "ADDR:" plus the place name and address on the EventBus and
 * finishes the host activity. The search runs asynchronously and reports back through
 * onPoiSearched. Results are kept in poiItems, so a re-created view reuses them without a new
 * search.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanvavik.android.adapter.PoiSearchResultsAdapter;
import com.lanvavik.android.tools.PreferenceSettings;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 类说明：查询附近的地址poi
 */
public class PoiAroundSearchFragment extends BaseRefreshListFragment implements PoiSearch.OnPoiSearchListener
{
	public static final String KEY_GPS_LAT = "lat";
	public static final String KEY_GPS_LNG = "lng";
	public static final String KEY_POI_TYPE = "type";
	
	private PoiSearch.Query query;// Poi查询条件类
	private PoiSearch poiSearch;// POI搜索
	private List<PoiItem> poiItems;// poi数据

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Load-more is turned off, so only the first page of up to 20 results is ever fetched.
		pullFromEndEnable(false);
		// Reuses results kept from an earlier search when the view is re-created.
		if (poiItems != null && poiItems.size() != 0)
			refreshListView();
		else
			requestNetwork(true);
	}

	@Override
	protected void requestRefresh()
	{
		requestNetwork(false);
	}

	private void requestNetwork(boolean progress)
	{
		double lat = getArguments().getDouble(KEY_GPS_LAT);
		double lng = getArguments().getDouble(KEY_GPS_LNG);
		String deepType = getArguments().getString(KEY_POI_TYPE);

		LatLonPoint lp = new LatLonPoint(lat, lng);
		String userCity = PreferenceSettings.getSettingString(getActivity(), PreferenceSettings.SettingsField.GEOCITY, "北京市");
		// The keyword is empty, so the search matches by type and area only.
		query = new PoiSearch.Query("", deepType, userCity);
		query.setPageSize(20);// 设置每页最多返回多少条poiitem
		query.setLimitDiscount(false);
		query.setLimitGroupbuy(false);

		poiSearch = new PoiSearch(getActivity(), query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000, true));// 设置搜索区域为以lp点为圆心，其周围2000米范围
		poiSearch.searchPOIAsyn();
		setProgressShown(true);
	}

	private void refreshListView()
	{
		PoiSearchResultsAdapter<PoiItem> adapter = new PoiSearchResultsAdapter<PoiItem>(getActivity(), poiItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PoiItem poiItem = (PoiItem) parent.getAdapter().getItem(position);
				String title = poiItem.getTitle();
				// The address joins the province, district and snippet with no separators.
				String address = poiItem.getProvinceName() + poiItem.getAdName() + poiItem.getSnippet();
				//去掉末尾括号及其内容
				if(address.endsWith(")") && address.contains("("))
				{
					// Drops a trailing parenthesised part; for example, "Main St 8(Gate B)" cuts
					// at the last "(" to give "Main St 8".
					int pos = address.lastIndexOf("(");
					address = address.substring(0, pos);
				}

				// Name and address are joined by a dot, for example "Cafe.Main St 8".
				String selAddress = String.format("%s.%s", title, address);
				EventBus.getDefault().post("ADDR:" + selAddress);
				// The host activity is closed right after the event is posted.
				getActivity().finish();
			}
		});
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rcode)
	{

	}

	@Override
	public void onPoiSearched(PoiResult result, int rcode)
	{
		// Both the progress indicator and the pull-to-refresh spinner are stopped before the
		// result code is checked, so neither stays on after a failed search.
		setProgressShown(false);
		pullRefreshListView.onRefreshComplete();
		// Only rcode 0 is handled; any other code leaves the current list as it is and shows no
		// message.
		if (rcode == 0)
		{
			if (result != null && result.getQuery() != null)
			{
				poiItems = result.getPois();
				if (poiItems != null && poiItems.size() > 0)
				{
					setNoDatasLayoutVisibility(View.GONE);
					refreshListView();
				}
				else
				{
					// No rows is shown as the no-data layout; the previous adapter is not
					// replaced.
					setNoDatasLayoutVisibility(View.VISIBLE);
				}

			}
		}
	}
}
