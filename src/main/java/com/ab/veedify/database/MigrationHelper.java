/*
 * Each DAO class is handled in its own transaction. A failure rolls back only that table, and the
 * exception stops the loop, leaving earlier tables committed. A table with no columns found is
 * taken as absent and is simply created. Otherwise rename, create, copy and drop run in that
 * order. Columns the DAO no longer has are lost, and new columns start empty or at their declared
 * default.
 */
package com.ab.veedify.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Brings each DAO's table to the DAO's current columns while keeping its rows: the old table is
 * renamed, the DAO creates its table anew, and the columns both share are copied back.
 */
public final class MigrationHelper {
    private MigrationHelper() {
    }

    @SafeVarargs
    public static void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database database = new StandardDatabase(db);
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(database, daoClass);
            String table = config.tablename;
            String temp = table + "_TEMP";
            db.beginTransaction();
            try {
                List<String> oldColumns = columns(db, table);
                if (oldColumns.isEmpty()) {
                    createTable(database, daoClass);
                } else {
                    // A _TEMP table left from an earlier attempt would block the rename, so it is
                    // dropped first.
                    db.execSQL("DROP TABLE IF EXISTS \"" + temp + "\"");
                    db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + temp + "\"");
                    createTable(database, daoClass);
                    // Example: old columns _id, NAME, SIZE and DAO columns _id, NAME, PATH give
                    // _id, NAME. The list keeps the DAO's order and is used for both INSERT and
                    // SELECT, so the values line up by name.
                    List<String> common = new ArrayList<>(Arrays.asList(config.allColumns));
                    common.retainAll(oldColumns);
                    // With no shared column, nothing is copied and the new table starts empty.
                    if (!common.isEmpty()) {
                        String names = "\"" + String.join("\",\"", common) + "\"";
                        db.execSQL("INSERT INTO \"" + table + "\" (" + names + ") SELECT " + names
                                + " FROM \"" + temp + "\"");
                    }
                    db.execSQL("DROP TABLE \"" + temp + "\"");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            int index = c.getColumnIndex("name");
            while (c.moveToNext()) {
                names.add(c.getString(index));
            }
        }
        return names;
    }

    private static void createTable(Database db, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            // Each DAO is expected to have a static createTable(Database, boolean), invoked with
            // no instance; false is passed because the old table has already been renamed away.
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No createTable in " + daoClass.getName(), e);
        }
    }
}
