package com.lanvavik.android;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.greendao.DaoSession;
import com.lanvavik.android.greendao.HttpDataCacheDao;
import com.lanvavik.android.network.AsyncHttpWraper;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.RongCloudTokenEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.PreferenceSettings;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * The application: points the protocol at the configured server, sets up the image loader, and
 * holds the greenDAO session, the chat token request and the WeChat share.
 */
public class CCTXPriApplication extends Application {

	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	private static final String DB_NAME = "cctxpri.db";
	private static final int DB_VERSION = 1;

	private static CCTXPriApplication instance = null;
	private static DaoSession daoSession = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The session belongs to the database of this application object, so a new application
		// opens its own on first use.
		daoSession = null;
		initServerHost();
		initImageLoader();
	}

	public static CCTXPriApplication getApplication() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Opened on first use. The database holds the HTTP_DATA_CACHE table only.
	 */
	public static synchronized DaoSession getDaoSession() {
		if (daoSession == null) {
			DbOpenHelper helper = new DbOpenHelper(getContext());
			SQLiteDatabase db = helper.getWritableDatabase();
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap =
					new HashMap<Class<? extends AbstractDao<?, ?>>, DaoConfig>();
			daoConfigMap.put(HttpDataCacheDao.class, new DaoConfig(db, HttpDataCacheDao.class));
			daoSession = new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
		}
		return daoSession;
	}

	/**
	 * The API host comes from R.string.server_host. Images live under the same host, below
	 * "/app4friendv2", and relative image paths are appended to that.
	 */
	private void initServerHost() {
		String host = getString(R.string.server_host);
		if (!TextUtils.isEmpty(host)) {
			Protocol.DEFAULT_API_SERVICE_HOST = host;
			Protocol.DEFAULT_IMAGE_HOST = host + "/app4friendv2";
		}
	}

	private void initImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is process-wide. A second application object in the same process replaces
		// the configuration rather than keep one bound to the old context.
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		imageLoader.init(config);
	}

	/**
	 * Asks the server for the signed-in user's chat token, keeps it in CHAT_TOKEN and in
	 * UserProfileCache, then connects RongIM with it. Without a stored user nothing is sent.
	 */
	public void requestUserToken() {
		final String uid = UserProfileCache.getInstance().getUid();
		if (TextUtils.isEmpty(uid)) {
			D.loge("requestUserToken: no user id.");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", uid);
		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				RongCloudTokenEntity entity = parseTokenEntity(content);
				// A reply without a token keeps the token stored before.
				if (entity != null && !TextUtils.isEmpty(entity.token)) {
					PreferenceSettings.setSettingString(CCTXPriApplication.this,
							PreferenceSettings.SettingsField.CHAT_TOKEN, entity.token);
					UserProfileCache.getInstance().setToken(entity.token);
					connectRongIM(entity.token);
				} else {
					D.loge("requestUserToken: no token in " + content);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content,
					Throwable error) {
				D.loge("requestUserToken failed, status:" + statusCode);
			}
		};
		AsyncHttpWraper.requestHttpPost(Protocol.ProtocolService.UPDATE_RONG_CLOUD_TOKEN, params,
				handler);
	}

	private RongCloudTokenEntity parseTokenEntity(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		RongCloudTokenEntity entity = null;
		JsonReader reader = new JsonReader(new StringReader(content));
		reader.setLenient(true);
		try {
			entity = new Gson().fromJson(reader, RongCloudTokenEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	private void connectRongIM(String token) {
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String userId) {
				D.loge("RongIM connected, user:" + userId);
				RongIM rongIM = RongIM.getInstance();
				if (rongIM != null) {
					rongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
						@Override
						public RongIMClient.UserInfo getUserInfo(String userId) {
							return findChatUserInfo(userId);
						}
					});
				}
			}

			@Override
			public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
				D.loge("RongIM connect error:" + errorCode);
			}
		});
	}

	/**
	 * Chat names and portraits: the signed-in user from UserProfileCache, friends from the list
	 * the friends screens cached there. Anyone else is unknown (null).
	 */
	private RongIMClient.UserInfo findChatUserInfo(String userId) {
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		UserProfileCache profileCache = UserProfileCache.getInstance();
		if (userId.equals(profileCache.getUid())) {
			String imageUrl = profileCache.getImageUrl();
			if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
				imageUrl = Protocol.DEFAULT_IMAGE_HOST + imageUrl;
			}
			return new RongIMClient.UserInfo(userId, profileCache.getNikename(), imageUrl);
		}
		for (RongIMClient.UserInfo friend : profileCache.getRongCloudFriends()) {
			if (userId.equals(friend.getUserId())) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * Shares a link to the app through WeChat: to the moments timeline when timeline is true,
	 * otherwise to a chat.
	 */
	public void shareAppToWeiXin(boolean timeline) {
		IWXAPI api = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
		api.registerApp(WEIXIN_APP_ID);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Protocol.DEFAULT_IMAGE_HOST;
		WXMediaMessage message = new WXMediaMessage(webpage);
		message.title = getString(R.string.app_name);
		message.description = getString(R.string.app_name);
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		if (thumb != null) {
			message.setThumbImage(thumb);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = message;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		if (!api.sendReq(req)) {
			D.loge("shareAppToWeiXin: request not sent.");
		}
	}

	private static class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			HttpDataCacheDao.createTable(db, false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The table only caches responses, so it is rebuilt rather than migrated.
			HttpDataCacheDao.dropTable(db, true);
			onCreate(db);
		}
	}
}
