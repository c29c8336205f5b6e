package com.ab.veedify.database

import android.content.Context
import com.ab.veedify.database.entities.DaoMaster
import com.ab.veedify.database.entities.DaoSession
import com.ab.veedify.database.entities.ImageDao
import com.ab.veedify.database.entities.VideoDao

object DatabaseHelper {
    private var session: DaoSession? = null

    fun initDb(context: Context) {
        // Only the first call opens the database. Later calls do nothing, even with a different
        // context.
        if (session == null) {
            // The plain OpenHelper keeps the tables on a schema upgrade, so the migration below
            // carries their rows over.
            val masterHelper = object : DaoMaster.OpenHelper(context, "veedify-db") {}
            session = DaoMaster(masterHelper.writableDb).newSession()
            //Migrations
            MigrationHelper.migrate(masterHelper.writableDatabase, ImageDao::class.java, VideoDao::class.java)
        }
    }

    fun getDaoSession(): DaoSession {
        // Throws if initDb has not run yet.
        return session!!
    }

}
