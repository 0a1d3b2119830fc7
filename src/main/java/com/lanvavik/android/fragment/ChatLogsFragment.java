/*
 * Reads the RongIM conversation list and writes its details to the debug log. The list is fetched
 * when the view is created and again on each pull-to-refresh; nothing is fetched while
 * RongIM.getInstance() returns null.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.view.View;

import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.DateTimeUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * 聊天记录
 */
public class ChatLogsFragment extends BaseRefreshListFragment {

	/**
	 * Latest list from RongIM, replaced on every fetch.
	 */
	List<RongIMClient.Conversation> conversations;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    	RongIM rongIM = RongIM.getInstance();
		if (rongIM != null) {
			conversations = RongIM.getInstance()
					.getConversationList();
			D.loge(conversations.toString());
		}
        
    }

    @Override
    protected void requestRefresh() {
    	RongIM rongIM = RongIM.getInstance();
		if (rongIM != null) {
			conversations = RongIM.getInstance()
					.getConversationList();
			D.loge(conversations.toString());
			// Logs each conversation's title, target id, sender id, sent time formatted by
			// DateTimeUtils, and the text of the latest message when it is a TextMessage.
			for (RongIMClient.Conversation c : conversations) {
				D.loge("title" + c.getConversationTitle());
				D.loge("uid:" + c.getTargetId());
				D.loge("sid:" + c.getSenderUserId());
				D.loge("time:" + DateTimeUtils.formatDynamicDate(getActivity(),
						c.getSentTime()));
				if (c.getLatestMessage() instanceof TextMessage) {
					TextMessage textMessage = (TextMessage) c
							.getLatestMessage();
					D.loge("Text Message: " + textMessage.getContent());
				}

			}
		}
		// Runs even when RongIM is unavailable, so the pull spinner stops in either case.
		pullRefreshListView.onRefreshComplete();
    }
}
