/*
 * Provides a pull-to-refresh list screen: a pull from the top calls requestRefresh and a pull from
 * the bottom calls requestLoadMore, both empty for subclasses to fill. onCreate sets the shared
 * list layout and wires the pull events. Every HTTP success or failure from BaseHttpActivity also
 * ends the refresh indicator. isLoadMore records which direction started the current request, and
 * helper methods switch pull modes and the no-data hint.
 */
package com.lanvavik.android.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.network.Protocol;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class BaseRefreshListActivity extends BaseHttpActivity {

	protected PullToRefreshListView pullRefreshListView;
	protected TextView noDataView;
	protected ListView listView;
	/**
	 * Set just before requestRefresh or requestLoadMore runs, so the subclass can tell on reply
	 * which pull started the request.
	 */
	protected boolean isLoadMore;//当前是否为加载更多
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain pull_refresh_list and no_data_hint, which the list setup and
		// hint helpers look up.
		setContentView(R.layout.fragment_common_refresh_listview);
		initPullRefreshListView();
	}
	
	protected void initPullRefreshListView(){
		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH allows pulling from either end; pullFromEndEnable can later narrow it.
		pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		pullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					// Left empty; requests start from onPullEvent when the state becomes
					// REFRESHING.
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});

		pullRefreshListView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {

						String label = null;

						// While pulling, update the last-updated label
						if (state.equals(PullToRefreshBase.State.PULL_TO_REFRESH)) {
							// Pull from the top shows the last_updated text followed by the
							// current date and time, for example the time of this pull; pull from
							// the bottom sets the label to null.
							if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
								label = DateUtils.formatDateTime(mContext,
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_ABBREV_ALL);
								label = getString(R.string.last_updated)
										+ label;
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
							} else {
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
							}

						}

						// When refreshing starts, request a refresh or load more depending on direction
						if (state.equals(PullToRefreshBase.State.REFRESHING)) {
							// The direction picks the request: top means refresh, bottom means
							// load more.
							if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
								isLoadMore=false;
								requestRefresh();
							} else if (direction == PullToRefreshBase.Mode.PULL_FROM_END) {
								isLoadMore=true;
								requestLoadMore();
							}
						}
					}

				});
		listView = pullRefreshListView.getRefreshableView();
	}
	
	/**
	 * no_data_hint is found lazily on first use by either hint helper and then kept.
	 */
	protected void showNoDatasHint(String hint){
		if(noDataView==null){
			noDataView=(TextView) findViewById(R.id.no_data_hint);
		}
		noDataView.setText(hint);
		noDataView.setVisibility(View.VISIBLE);
	}
	/**
	 * 请求数据刷新，子类重写
	 */
	protected void requestRefresh() {
		
	}
	/**
	 * 请求加载更多，子类重写
	 */
	protected void requestLoadMore() {
		
	}
	
	/**
	 * False narrows to PULL_FROM_START, so a pull from the bottom no longer reaches
	 * requestLoadMore.
	 */
	protected void pullFromEndEnable(boolean enable){
		if(enable){
			setRefreshListMode(PullToRefreshBase.Mode.BOTH);
		}else{
			setRefreshListMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	
	protected void setRefreshListMode(PullToRefreshBase.Mode mode){
		pullRefreshListView.setMode(mode);
	}
	
	protected void setRefreshListVisibility(int visible){
		pullRefreshListView.setVisibility(visible);
	}
	
	protected void setNoDatasLayoutVisibility(int visible){
		if(noDataView==null){
			noDataView=(TextView) findViewById(R.id.no_data_hint);
		}
		noDataView.setVisibility(visible);
	}

	protected void setListSelection(int position) {
		listView.setSelection(position);
	}
	
	@Override
	protected void onHttpFailure(int statusCode, Throwable error) {
		super.onHttpFailure(statusCode, error);
		// After the base hides progress and shows the error crouton, this ends the refresh
		// indicator.
		pullRefreshListView.onRefreshComplete();
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			Object responseObj) {
		// Subclasses overriding this must call super for the indicator to end on this path.
		super.onHttpSuccess(protocolType, responseObj);
		pullRefreshListView.onRefreshComplete();
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			String responseObj) {
		// The base String overload may already have called the Object overload, so on a parsed
		// reply onRefreshComplete runs twice; this call also covers replies that fail to parse or
		// have no classT.
		super.onHttpSuccess(protocolType, responseObj);
		pullRefreshListView.onRefreshComplete();
	}
}
