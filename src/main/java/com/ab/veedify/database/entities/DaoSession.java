/*
 * Builds one ImageDao and one VideoDao from a shared greenDAO config map, each on its own cloned
 * config with an identity scope of the requested type, and registers them by entity class so the
 * session routes Image and Video objects to them.
 */
package com.ab.veedify.database.entities;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig imageDaoConfig;
    private final DaoConfig videoDaoConfig;

    private final ImageDao imageDao;
    private final VideoDao videoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the shared map entry; a missing
        // ImageDao entry throws NullPointerException here.
        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        videoDaoConfig = daoConfigMap.get(VideoDao.class).clone();
        videoDaoConfig.initIdentityScope(type);

        imageDao = new ImageDao(imageDaoConfig, this);
        videoDao = new VideoDao(videoDaoConfig, this);

        registerDao(Image.class, imageDao);
        registerDao(Video.class, videoDao);
    }

    /**
     * Empties both entity caches only; stored rows are untouched.
     */
    public void clear() {
        imageDaoConfig.clearIdentityScope();
        videoDaoConfig.clearIdentityScope();
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    public VideoDao getVideoDao() {
        return videoDao;
    }

}
