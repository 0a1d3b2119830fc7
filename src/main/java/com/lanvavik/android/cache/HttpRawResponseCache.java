/*
 * Stores raw HTTP response bodies in a greenDAO table looked up by URL, through one lazily created
 * instance that takes its DAO from the application's DaoSession. A read returns the response of
 * the first matching row, or null when there is none. Writes go through insertOrReplace. Clearing
 * writes an empty string rather than deleting, so a later read gets "" instead of null.
 */
package com.lanvavik.android.cache;

import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.greendao.DaoSession;
import com.lanvavik.android.greendao.HttpDataCache;
import com.lanvavik.android.greendao.HttpDataCacheDao;
import com.lanvavik.android.tools.D;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class HttpRawResponseCache {

	private static HttpRawResponseCache instance=null;
	private DaoSession mDaoSession;
	private HttpDataCacheDao mHttpCacheDao;
	
	/**
	 * The first call builds the instance, which needs the application's DaoSession to exist at
	 * that point.
	 */
	public static HttpRawResponseCache getInstance(){
		if(instance==null){
			instance=new HttpRawResponseCache();
		}
		return instance;
	}
	
	private HttpRawResponseCache(){
		mDaoSession=CCTXPriApplication.getDaoSession();
		mHttpCacheDao = mDaoSession.getHttpDataCacheDao();
	}
	
	public String getHttpDataResponse(String url){
		String response=null;
		QueryBuilder<HttpDataCache> qb = mHttpCacheDao.queryBuilder();
		qb.where(HttpDataCacheDao.Properties.Url.eq(url));
		List<HttpDataCache> dataResponses = qb.list();
		// When several rows match, only the first row's response is returned.
		if(dataResponses!=null&&dataResponses.size()>0){
			D.loge("http cache count:"+dataResponses.size());
			response=dataResponses.get(0).getResponse();
		}else{
			D.loge("no http cache.");
		}
		return response;
	}
	
	public void updateHttpResponseCache(HttpDataCache httpDataCache){
		// A null entity is ignored.
		if(httpDataCache!=null){
			mHttpCacheDao.insertOrReplace(httpDataCache);
		}
	}
	/**
	 * when response is null,will clear the cache
	 * @param keyUrl
	 * @param rawResponse
	 */
	public void updateHttpResponseCache(String keyUrl,String rawResponse){
		// Null becomes "", so passing null stores the same value as clearHttpCache.
		String response=rawResponse==null?"":rawResponse;
		HttpDataCache httpCache=new HttpDataCache(keyUrl, response);
		mHttpCacheDao.insertOrReplace(httpCache);
	}
	
	public void clearHttpCache(String keyUrl){
		HttpDataCache httpCache=new HttpDataCache(keyUrl, "");
		mHttpCacheDao.insertOrReplace(httpCache);
	}
}
