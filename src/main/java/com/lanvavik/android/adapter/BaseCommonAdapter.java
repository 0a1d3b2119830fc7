package com.lanvavik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over mListDatas where every row is inflated from one layout. A row's view holder
 * is made once by createViewHolder, kept in the row's tag, and filled by bindView.
 */
public abstract class BaseCommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mListDatas;
	private LayoutInflater mInflater;
	private int mLayoutId;

	public BaseCommonAdapter(Context context, int layoutId, List<T> array) {
		mContext = context;
		mLayoutId = layoutId;
		mListDatas = array;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Finds the row's child views. data is the row's item.
	 */
	protected abstract Object createViewHolder(View view, Object data);

	/**
	 * Shows the item at position in the row whose holder createViewHolder made.
	 */
	protected abstract void bindView(Object holder, int position, View view);

	@Override
	public int getCount() {
		return mListDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mListDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, parent, false);
			holder = createViewHolder(convertView, getItem(position));
			convertView.setTag(holder);
		} else {
			holder = convertView.getTag();
		}
		bindView(holder, position, convertView);
		return convertView;
	}
}
