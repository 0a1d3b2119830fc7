// Stand-in for ShareSDK's PlatformDb, written for this project.
// The signed-in account of a Platform: user id (open id) and access token, null until authorized.
package cn.sharesdk.framework;

public class PlatformDb {

	private String userId;
	private String token;

	void set(String userId, String token) {
		this.userId = userId;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
