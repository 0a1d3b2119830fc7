// Stand-in for ShareSDK's Platform, written for this project.
// A sign-in platform with no network behind it: authorize() and showUser() ask the subclass for
// the account a test has set (see QQ.setTestAccount) and answer on the main looper with
// onComplete, or with onCancel when there is none.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_USER_INFOR = 2;

	private final PlatformDb db = new PlatformDb();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlatformActionListener listener;

	public abstract String getName();

	/** The account to hand back: {open id, token}, or null to cancel. */
	protected abstract String[] accountIdAndToken();

	/** The map showUser hands back to onComplete. */
	protected abstract HashMap<String, Object> userInfo();

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		answer(ACTION_AUTHORIZING);
	}

	public void showUser(String account) {
		answer(ACTION_USER_INFOR);
	}

	private void answer(final int action) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				PlatformActionListener l = listener;
				String[] account = accountIdAndToken();
				if (account == null) {
					if (l != null) {
						l.onCancel(Platform.this, action);
					}
					return;
				}
				db.set(account[0], account[1]);
				if (l != null) {
					l.onComplete(Platform.this, action, action == ACTION_USER_INFOR ? userInfo() : new HashMap<String, Object>());
				}
			}
		});
	}

	@Override
	public String toString() {
		return getName();
	}
}
