/*
 * Binds map POI search results to two-line rows: the title, and beneath it the province, district
 * and snippet. Items must be PoiItem objects from the AMap services library, whatever T is.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.lanvavik.android.R;

import java.util.List;

/***
 * 搜索结果列表
 * 
 */
public class PoiSearchResultsAdapter<T> extends BaseCommonAdapter<T> {

	public PoiSearchResultsAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	public PoiSearchResultsAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_poi_addr, array);
	}

	class ViewHolder {
		TextView addrName;
		TextView addrDetail;
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.addrName = (TextView) view.findViewById(R.id.item_addr);
		viewHolder.addrDetail = (TextView) view.findViewById(R.id.item_addr_detail);
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		PoiItem poiItem = (PoiItem) mListDatas.get(position);
		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.addrName.setText(poiItem.getTitle());
		// The three parts are joined with no separator; for example, province "A", district "B"
		// and snippet "C" show as "ABC".
		viewHolder.addrDetail.setText(poiItem.getProvinceName() + poiItem.getAdName() + poiItem.getSnippet());
	}
}
