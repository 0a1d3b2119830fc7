/*
 * Base list fragment that wraps a PullToRefreshListView and turns pull gestures into requests.
 * When the list reaches the REFRESHING state, a pull from the top sets isLoadMore to false and
 * calls requestRefresh. A pull from the bottom sets it to true and calls requestLoadMore.
 * Subclasses override these two empty hooks to start their HTTP calls. The HTTP success and
 * failure callbacks inherited from BaseHttpFragment are extended to end the refresh animation, so
 * a finished request returns the list to idle. Helpers switch the allowed pull directions and show
 * or hide a no-data hint.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.network.Protocol;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class BaseRefreshListFragment extends BaseHttpFragment {

    protected TextView noDataView;
    protected PullToRefreshListView pullRefreshListView;
    protected ListView listView;
    /**
     * False for a pull from the top, true for a pull from the bottom; it is set before the
     * matching hook runs, so subclasses can tell replacing from appending.
     */
    protected boolean isLoadMore;// control refresh

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The layout must contain pull_refresh_list; no_data_hint and progress_container are
        // looked up later, only when needed.
        View view = inflater.inflate(R.layout.fragment_common_refresh_listview,
                null);
        initPullRefreshListView(view);
        return view;
    }

    protected void initPullRefreshListView(View rootView) {
        pullRefreshListView = (PullToRefreshListView) rootView
                .findViewById(R.id.pull_refresh_list);
        // BOTH allows pulls from the top and the bottom; subclasses narrow this with
        // pullFromEndEnable.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Set a listener to be invoked when the list should be refreshed.
        pullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    // Left empty: requests are started from the pull-event listener below when the
                    // state becomes REFRESHING.
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                    }
                });

        pullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Reset Label
                if (state.equals(PullToRefreshBase.State.PULL_TO_REFRESH)) {
                    // At the start of each pull the label is rebuilt; a pull from the top shows
                    // last_updated followed by the current abbreviated date and time, and any
                    // other direction passes null.
                    String label = null;
                    if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                        String dateLabel = DateUtils.formatDateTime(
                                getActivity(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        label = getString(R.string.last_updated) + dateLabel;
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                label);
                    } else {
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                label);
                    }
                }
                // REFRESHING marks the release of the pull; only then is a request issued.
                if (state.equals(PullToRefreshBase.State.REFRESHING)) {
                    if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                        isLoadMore = false;
                        requestRefresh();
                    } else if(direction == PullToRefreshBase.Mode.PULL_FROM_END) {
                        isLoadMore = true;
                        requestLoadMore();
                    }
                }
            }

        });
        // The inner ListView, used for adapters, selection and item clicks.
        listView = pullRefreshListView.getRefreshableView();
    }

    protected void showNoDatasHint(String hint) {
        // Looks the hint view up lazily; with no view yet, the hint is skipped without error.
        if (noDataView == null && getView() != null) {
            noDataView = (TextView) getView().findViewById(
                    R.id.no_data_hint);
        }
        if (noDataView == null) {
            return;
        }
        noDataView.setText(hint);
        noDataView.setVisibility(View.VISIBLE);
    }

    protected void requestRefresh() {
    }

    protected void requestLoadMore() {
    }

    /**
     * Disabling end pulls leaves only pull-from-start, so requestLoadMore is no longer triggered.
     */
    protected void pullFromEndEnable(boolean isEnable) {
        if (isEnable) {
            setRefreshListMode(PullToRefreshBase.Mode.BOTH);
        } else {
            setRefreshListMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * These setters need onCreateView to have run first, since pullRefreshListView is assigned
     * there.
     */
    protected void setRefreshListMode(PullToRefreshBase.Mode mode) {
        pullRefreshListView.setMode(mode);
    }

    protected void setRefreshListVisibility(int visibility) {
        pullRefreshListView.setVisibility(visibility);
    }

    protected void setNoDatasLayoutVisibility(int visibility) {
        // Same lazy lookup as showNoDatasHint; with no view the call returns without change.
        if (noDataView == null) {
            View rootView = getView();
            if (rootView == null) {
                return;
            } else {
                noDataView = (TextView) rootView
                        .findViewById(R.id.no_data_hint);
            }

        }
        noDataView.setVisibility(visibility);
    }

    protected void setListSelection(int position) {
        listView.setSelection(position);
    }

    @Override
    protected void onHttpFailure(int statusCode, Throwable error) {
        super.onHttpFailure(statusCode, error);
        // Ends the pull spinner after the base class has shown the error.
        pullRefreshListView.onRefreshComplete();
    }

    protected void onHttpSuccess(Protocol.ProtocolService protocolType, String response) {
        // Both success variants end the refresh, covering subclasses that parse raw text and those
        // that receive a parsed object; when the base also dispatches a parsed object,
        // onRefreshComplete runs twice.
        super.onHttpSuccess(protocolType, response);
        pullRefreshListView.onRefreshComplete();
    }

    @Override
    protected void onHttpSuccess(Protocol.ProtocolService protocolType, Object response) {
        super.onHttpSuccess(protocolType, response);
        pullRefreshListView.onRefreshComplete();
    }

}
