package com.ab.veedify.database

import android.content.Context
import com.ab.veedify.database.entities.DaoMaster
import com.ab.veedify.database.entities.DaoSession
import com.ab.veedify.database.entities.ImageDao

object DatabaseHelper {
    private var session: DaoSession? = null

    fun initDb(context: Context) {
        // Only the first call opens the database. Later calls do nothing, even with a different
        // context.
        if (session == null) {
            val masterHelper = DaoMaster.DevOpenHelper(context, "veedify-db")
            session = DaoMaster(masterHelper.writableDb).newSession()
            //Migrations
            MigrationHelper.migrate(masterHelper.writableDatabase, ImageDao::class.java)
        }
    }

    fun getDaoSession(): DaoSession {
        // Throws if initDb has not run yet.
        return session!!
    }

}
