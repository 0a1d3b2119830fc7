/*
 * greenDAO session that owns a single DAO, for HttpDataCache. The constructor gives that DAO its
 * own copy of the shared config with a fresh identity scope. clear() empties only that in-memory
 * scope and leaves database rows alone.
 */
package com.lanvavik.android.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig httpDataCacheDaoConfig;

    private final HttpDataCacheDao httpDataCacheDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so this session's identity scope is not shared with other sessions built from the
        // same map. A map without a HttpDataCacheDao entry makes this throw a
        // NullPointerException.
        this.httpDataCacheDaoConfig = daoConfigMap.get(HttpDataCacheDao.class).clone();
        this.httpDataCacheDaoConfig.initIdentityScope(type);

        this.httpDataCacheDao = new HttpDataCacheDao(this.httpDataCacheDaoConfig, this);

        // Registration lets the base session's generic entity methods route HttpDataCache objects
        // to this DAO.
        registerDao(HttpDataCache.class, httpDataCacheDao);
    }
    
    public void clear() {
        this.httpDataCacheDaoConfig.getIdentityScope().clear();
    }

    public HttpDataCacheDao getHttpDataCacheDao() {
        return this.httpDataCacheDao;
    }

}
