/*
 * Lists the people who signed up for an activity, using the activity id passed in the fragment
 * arguments under KEY_ACTION_ID, and lets the list adapter approve or reject each one through
 * requestAgreeOrder. Both requests pass no response class, so the String onHttpSuccess tells them
 * apart by service. A reply with result 1 to an agree/reject request reloads the list, and any
 * other result shows an alert.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.view.View;

import com.lanvavik.android.adapter.OrderPeoplesAdapter;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.FriendItemEntity;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.OrderPeoplesEntity;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 类说明：约人界面 
 */
public class OrderPeoplesFragment extends BaseRefreshListFragment
{
	public static final String KEY_ACTION_ID = "actionId";
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		requestNetwork(true);
	}
	
	@Override
	protected void requestRefresh()
	{
		requestNetwork(true);
	}
	
	private void requestNetwork(boolean progress)
	{
		// If the key is missing from the arguments, Bundle.getInt returns 0 and that id is sent.
		int actId = getArguments().getInt(KEY_ACTION_ID);
		Map<String,String> requestParams = new HashMap<String,String> ();
		requestParams.put("orderform.act_id", String.valueOf(actId));
		requestHttpPost(Protocol.ProtocolService.ACTION_ORDER_PEOPLES, requestParams,null);
		setProgressShown(progress);
	}
	
	/**
	 * Public so the adapter can call it through the back-reference set in updateListView; the
	 * status value is sent unchanged.
	 */
	public void requestAgreeOrder(int userId,int status)
	{
		int actId = getArguments().getInt(KEY_ACTION_ID);
		Map<String,String> requestParams = new HashMap<String,String> ();
		requestParams.put("orderform.act_id", String.valueOf(actId));
		requestParams.put("orderform.act_user_id", String.valueOf(userId));
		requestParams.put("orderform.act_status", String.valueOf(status));
		requestHttpPost(Protocol.ProtocolService.ACTION_AGREE_REJECT, requestParams,null);
		setProgressShown(true);
	}
	
	private void updateListView(List<FriendItemEntity> orderPeoples)
	{
		OrderPeoplesAdapter<FriendItemEntity> adapter = new OrderPeoplesAdapter<FriendItemEntity>(getActivity(), orderPeoples);
		listView.setAdapter(adapter);
		// Gives the adapter a reference to this fragment so its row actions can call
		// requestAgreeOrder.
		adapter.setParentFragment(OrderPeoplesFragment.this);
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseObj)
	{
		super.onHttpSuccess(protocolType, responseObj);
		if (protocolType == Protocol.ProtocolService.ACTION_ORDER_PEOPLES)
		{
			// parseInt throws NumberFormatException when the cached uid is empty or not numeric;
			// the id is handed to the parser together with the body.
			int selfId = Integer.parseInt(UserProfileCache.getInstance().getUid());
			OrderPeoplesEntity entity = new OrderPeoplesEntity();
			entity.parseFromJson(responseObj,selfId);
			if (entity.orderPeoples.size() > 0)
			{
				setNoDatasLayoutVisibility(View.GONE);
				updateListView(entity.orderPeoples);
			}
			else
			{
				//没数据显示图片
				updateListView(entity.orderPeoples);
				setNoDatasLayoutVisibility(View.VISIBLE);
			}
		}
		if(protocolType == Protocol.ProtocolService.ACTION_AGREE_REJECT)
		{
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseObj,BaseResponseEntity.ORDER_HANDLERESULT);
			// Only result 1 counts as success and triggers a reload with progress shown.
			if(entity.result == 1)
			{
				//请求成功，重新请求约人网络
				requestNetwork(true);
			}
			else
				UiUtils.showCrouton(getActivity(), "请求处理失败", Style.ALERT);
		}	
	}
}
