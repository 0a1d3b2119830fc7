// Stand-in for the RongCloud IM library's TextMessage, written for this project.
// A plain text message body; none is made here.
package io.rong.message;

import io.rong.imlib.RongIMClient;

public class TextMessage extends RongIMClient.MessageContent {

	private String content;

	public String getContent() {
		return content;
	}
}
