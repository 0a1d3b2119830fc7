// Stand-in for the RongCloud IM client library's RongIMClient, written for this project.
// Holds the value types and callbacks RongIM uses: UserInfo (id and name; the portrait uri is not
// kept), Conversation (target, title, sender, latest message, time; none is made here),
// MessageContent, ConnectCallback.
package io.rong.imlib;

public class RongIMClient {

	private RongIMClient() {
	}

	public interface ConnectCallback {
		enum ErrorCode {
			TOKEN_INCORRECT
		}

		void onSuccess(String userId);

		void onError(ErrorCode errorCode);
	}

	/** Base of the message bodies a conversation can hold. */
	public abstract static class MessageContent {
	}

	public static class UserInfo {
		private String userId;
		private String name;

		public UserInfo(String userId, String name, String portraitUri) {
			this.userId = userId;
			this.name = name;
		}

		public String getUserId() {
			return userId;
		}

		public String getName() {
			return name;
		}
	}

	public static class Conversation {
		private String targetId;
		private String conversationTitle;
		private String senderUserId;
		private MessageContent latestMessage;
		private long sentTime;

		public String getTargetId() {
			return targetId;
		}

		public String getConversationTitle() {
			return conversationTitle;
		}

		public String getSenderUserId() {
			return senderUserId;
		}

		public MessageContent getLatestMessage() {
			return latestMessage;
		}

		public long getSentTime() {
			return sentTime;
		}
	}
}
