/*
 * Maps `Video` objects to rows of the SQLite table `VIDEO` for greenDAO's `AbstractDao`, which
 * calls the methods here when it inserts, loads and updates rows. `Properties` fixes each field's
 * ordinal and column name. `createTable` lays out the columns in that same order, `bindValues`
 * writes field N to statement parameter N+1, and `readEntity` reads field N from cursor column
 * offset+N. Null fields are left unbound and read back as null. Booleans are stored as INTEGER 0
 * or 1, and the `_id` key comes from SQLite on insert and is copied back by
 * `updateKeyAfterInsert`.
 */
package com.ab.veedify.database.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO".
*/
public class VideoDao extends AbstractDao<Video, Long> {

    /**
     * Must match the quoted table name that `createTable` and `dropTable` write into their SQL,
     * which do not use this constant.
     */
    public static final String TABLENAME = "VIDEO";

    /**
     * Properties of entity Video.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which must equal the column's position in
         * `createTable` and its cursor offset in `readEntity`, and be one less than its bind index
         * in `bindValues`. `true` marks this as the primary key, stored in column `_id`.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OriginalName = new Property(1, String.class, "originalName", false, "ORIGINAL_NAME");
        public final static Property OriginalPath = new Property(2, String.class, "originalPath", false, "ORIGINAL_PATH");
        public final static Property OriginalSize = new Property(3, Long.class, "originalSize", false, "ORIGINAL_SIZE");
        public final static Property VideoDuration = new Property(4, Long.class, "videoDuration", false, "VIDEO_DURATION");
        public final static Property CompressedName = new Property(5, String.class, "compressedName", false, "COMPRESSED_NAME");
        public final static Property CompressedPath = new Property(6, String.class, "compressedPath", false, "COMPRESSED_PATH");
        public final static Property CompressedSize = new Property(7, Long.class, "compressedSize", false, "COMPRESSED_SIZE");
        /**
         * These five Boolean properties sit in INTEGER columns. A value is written as 1 or 0, and
         * any nonzero value reads back as true.
         */
        public final static Property Compressed = new Property(8, Boolean.class, "compressed", false, "COMPRESSED");
        public final static Property GoogleBackup = new Property(9, Boolean.class, "googleBackup", false, "GOOGLE_BACKUP");
        public final static Property OneDriveBackup = new Property(10, Boolean.class, "oneDriveBackup", false, "ONE_DRIVE_BACKUP");
        public final static Property DropBoxBackup = new Property(11, Boolean.class, "dropBoxBackup", false, "DROP_BOX_BACKUP");
        public final static Property NasDriveBackup = new Property(12, Boolean.class, "nasDriveBackup", false, "NAS_DRIVE_BACKUP");
        public final static Property Created = new Property(13, Long.class, "created", false, "CREATED");
    }


    public VideoDao(DaoConfig config) {
        super(config);
    }
    
    public VideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true the SQL becomes `CREATE TABLE IF NOT EXISTS "VIDEO" (...)`, so a second call
        // is a no-op. With false a second call fails because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The UNIQUE constraints make an insert fail when another row already has the same
        // non-null `ORIGINAL_PATH` or `COMPRESSED_PATH`; several NULLs are allowed, as SQLite
        // usually treats NULLs as distinct. AUTOINCREMENT keeps SQLite from reusing the id of a
        // deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORIGINAL_NAME\" TEXT," + // 1: originalName
                "\"ORIGINAL_PATH\" TEXT UNIQUE ," + // 2: originalPath
                "\"ORIGINAL_SIZE\" INTEGER," + // 3: originalSize
                "\"VIDEO_DURATION\" INTEGER," + // 4: videoDuration
                "\"COMPRESSED_NAME\" TEXT," + // 5: compressedName
                "\"COMPRESSED_PATH\" TEXT UNIQUE ," + // 6: compressedPath
                "\"COMPRESSED_SIZE\" INTEGER," + // 7: compressedSize
                "\"COMPRESSED\" INTEGER," + // 8: compressed
                "\"GOOGLE_BACKUP\" INTEGER," + // 9: googleBackup
                "\"ONE_DRIVE_BACKUP\" INTEGER," + // 10: oneDriveBackup
                "\"DROP_BOX_BACKUP\" INTEGER," + // 11: dropBoxBackup
                "\"NAS_DRIVE_BACKUP\" INTEGER," + // 12: nasDriveBackup
                "\"CREATED\" INTEGER);"); // 13: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With `ifExists` false, dropping a table that is not there raises an SQL error instead of
        // doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Video entity) {
        // Clearing is needed because the base class may reuse one prepared statement; otherwise a
        // field that is null now would keep the previous entity's bound value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so the insert passes NULL to `_id` and SQLite assigns the
        // next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String originalName = entity.getOriginalName();
        if (originalName != null) {
            stmt.bindString(2, originalName);
        }
 
        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }
 
        Long originalSize = entity.getOriginalSize();
        if (originalSize != null) {
            stmt.bindLong(4, originalSize);
        }
 
        Long videoDuration = entity.getVideoDuration();
        if (videoDuration != null) {
            stmt.bindLong(5, videoDuration);
        }
 
        String compressedName = entity.getCompressedName();
        if (compressedName != null) {
            stmt.bindString(6, compressedName);
        }
 
        String compressedPath = entity.getCompressedPath();
        if (compressedPath != null) {
            stmt.bindString(7, compressedPath);
        }
 
        Long compressedSize = entity.getCompressedSize();
        if (compressedSize != null) {
            stmt.bindLong(8, compressedSize);
        }
 
        Boolean compressed = entity.getCompressed();
        if (compressed != null) {
            // true is stored as 1 and false as 0, matching the `getShort(...) != 0` read in
            // `readEntity`.
            stmt.bindLong(9, compressed ? 1L: 0L);
        }
 
        Boolean googleBackup = entity.getGoogleBackup();
        if (googleBackup != null) {
            stmt.bindLong(10, googleBackup ? 1L: 0L);
        }
 
        Boolean oneDriveBackup = entity.getOneDriveBackup();
        if (oneDriveBackup != null) {
            stmt.bindLong(11, oneDriveBackup ? 1L: 0L);
        }
 
        Boolean dropBoxBackup = entity.getDropBoxBackup();
        if (dropBoxBackup != null) {
            stmt.bindLong(12, dropBoxBackup ? 1L: 0L);
        }
 
        Boolean nasDriveBackup = entity.getNasDriveBackup();
        if (nasDriveBackup != null) {
            stmt.bindLong(13, nasDriveBackup ? 1L: 0L);
        }
 
        Long created = entity.getCreated();
        if (created != null) {
            // Index 14 is the last parameter: ordinal 13 plus one, for the fourteen columns in
            // all.
            stmt.bindLong(14, created);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Video entity) {
        // Same mapping as the `DatabaseStatement` overload, for the platform `SQLiteStatement`;
        // any column change must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String originalName = entity.getOriginalName();
        if (originalName != null) {
            stmt.bindString(2, originalName);
        }
 
        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }
 
        Long originalSize = entity.getOriginalSize();
        if (originalSize != null) {
            stmt.bindLong(4, originalSize);
        }
 
        Long videoDuration = entity.getVideoDuration();
        if (videoDuration != null) {
            stmt.bindLong(5, videoDuration);
        }
 
        String compressedName = entity.getCompressedName();
        if (compressedName != null) {
            stmt.bindString(6, compressedName);
        }
 
        String compressedPath = entity.getCompressedPath();
        if (compressedPath != null) {
            stmt.bindString(7, compressedPath);
        }
 
        Long compressedSize = entity.getCompressedSize();
        if (compressedSize != null) {
            stmt.bindLong(8, compressedSize);
        }
 
        Boolean compressed = entity.getCompressed();
        if (compressed != null) {
            stmt.bindLong(9, compressed ? 1L: 0L);
        }
 
        Boolean googleBackup = entity.getGoogleBackup();
        if (googleBackup != null) {
            stmt.bindLong(10, googleBackup ? 1L: 0L);
        }
 
        Boolean oneDriveBackup = entity.getOneDriveBackup();
        if (oneDriveBackup != null) {
            stmt.bindLong(11, oneDriveBackup ? 1L: 0L);
        }
 
        Boolean dropBoxBackup = entity.getDropBoxBackup();
        if (dropBoxBackup != null) {
            stmt.bindLong(12, dropBoxBackup ? 1L: 0L);
        }
 
        Boolean nasDriveBackup = entity.getNasDriveBackup();
        if (nasDriveBackup != null) {
            stmt.bindLong(13, nasDriveBackup ? 1L: 0L);
        }
 
        Long created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(14, created);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // `offset` is where this entity's columns begin in the cursor. It is 0 for a plain query
        // on this table and larger when the columns follow another entity's in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Video readEntity(Cursor cursor, int offset) {
        // Arguments go in column order and must match the order of `Video`'s fourteen-argument
        // constructor; a swap of two same-typed fields would compile but load the wrong values.
        Video entity = new Video( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // originalName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // originalPath
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // originalSize
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // videoDuration
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // compressedName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // compressedPath
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // compressedSize
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // compressed
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // googleBackup
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // oneDriveBackup
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // dropBoxBackup
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // nasDriveBackup
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // created
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Video entity, int offset) {
        // Refills an existing object in place. Every field is overwritten, including with null
        // where the column is NULL, so no earlier value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOriginalName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOriginalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOriginalSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setVideoDuration(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setCompressedName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCompressedPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCompressedSize(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setCompressed(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setGoogleBackup(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setOneDriveBackup(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setDropBoxBackup(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setNasDriveBackup(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setCreated(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Video entity, long rowId) {
        // `rowId` is the id SQLite gave the new row, for example 7 for the seventh insert into an
        // empty table. It is stored on the entity so later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Video entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Video entity) {
        // Unlike `getKey`, this does not check the entity for null before calling `getId`.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh entity fields in place, for example through
        // the three-argument `readEntity`.
        return true;
    }
    
}
