/*
 * Maps Image objects to rows of the SQLite IMAGE table for greenDAO. The static createTable and
 * dropTable manage the schema. bindValues writes an entity's thirteen fields into an insert or
 * update statement, and readKey and readEntity rebuild keys and entities from a cursor. All of
 * these rely on one shared column order, id first and created last: each Properties ordinal equals
 * the column's bind index minus one and its cursor position minus offset. After an insert,
 * updateKeyAfterInsert copies the new row id back into the entity so later updates and deletes can
 * find its row.
 */
package com.ab.veedify.database.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ImageDao extends AbstractDao<Image, Long> {

    /**
     * Matches the quoted table name used in createTable and dropTable; changing one without the
     * others would point statements at different tables.
     */
    public static final String TABLENAME = "IMAGE";

    /**
     * Column metadata for building queries; each ordinal is the column's position in the table,
     * and only Id is marked as the primary key, stored in the _id column.
     */
    public static class Properties {
        
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property OriginalName = new Property(1, String.class, "originalName", false, "ORIGINAL_NAME");
        public static final Property OriginalPath = new Property(2, String.class, "originalPath", false, "ORIGINAL_PATH");
        public static final Property OriginalSize = new Property(3, Long.class, "originalSize", false, "ORIGINAL_SIZE");
        public static final Property CompressedName = new Property(4, String.class, "compressedName", false, "COMPRESSED_NAME");
        public static final Property CompressedPath = new Property(5, String.class, "compressedPath", false, "COMPRESSED_PATH");
        public static final Property CompressedSize = new Property(6, Long.class, "compressedSize", false, "COMPRESSED_SIZE");
        /**
         * This and the backup flags below are stored as INTEGER 1 or 0, as bindValues writes them
         * and readEntity reads them back.
         */
        public static final Property Compressed = new Property(7, Boolean.class, "compressed", false, "COMPRESSED");
        public static final Property GoogleBackup = new Property(8, Boolean.class, "googleBackup", false, "GOOGLE_BACKUP");
        public static final Property OneDriveBackup = new Property(9, Boolean.class, "oneDriveBackup", false, "ONE_DRIVE_BACKUP");
        public static final Property DropBoxBackup = new Property(10, Boolean.class, "dropBoxBackup", false, "DROP_BOX_BACKUP");
        public static final Property NasDriveBackup = new Property(11, Boolean.class, "nasDriveBackup", false, "NAS_DRIVE_BACKUP");
        public static final Property Created = new Property(12, Long.class, "created", false, "CREATED");
    }


    public ImageDao(DaoConfig config) {
        super(config);
    }
    
    public ImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out increasing _id values without reusing those of
        // deleted rows. ORIGINAL_PATH and COMPRESSED_PATH are UNIQUE, so inserting a second row
        // with the same non-null path fails with a constraint error, while several rows may still
        // hold NULL there.
        db.execSQL("CREATE TABLE " + constraint + "\"IMAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORIGINAL_NAME\" TEXT," + // 1: originalName
                "\"ORIGINAL_PATH\" TEXT UNIQUE ," + // 2: originalPath
                "\"ORIGINAL_SIZE\" INTEGER," + // 3: originalSize
                "\"COMPRESSED_NAME\" TEXT," + // 4: compressedName
                "\"COMPRESSED_PATH\" TEXT UNIQUE ," + // 5: compressedPath
                "\"COMPRESSED_SIZE\" INTEGER," + // 6: compressedSize
                "\"COMPRESSED\" INTEGER," + // 7: compressed
                "\"GOOGLE_BACKUP\" INTEGER," + // 8: googleBackup
                "\"ONE_DRIVE_BACKUP\" INTEGER," + // 9: oneDriveBackup
                "\"DROP_BOX_BACKUP\" INTEGER," + // 10: dropBoxBackup
                "\"NAS_DRIVE_BACKUP\" INTEGER," + // 11: nasDriveBackup
                "\"CREATED\" INTEGER);"); // 12: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error; with true
        // it does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Image entity) {
        // The statement is reused across entities and null fields are skipped below, so without
        // this clear a skipped parameter would keep the previous entity's value instead of being
        // bound as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, which lets SQLite assign the next _id on insert.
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
 
        String compressedName = entity.getCompressedName();
        if (compressedName != null) {
            stmt.bindString(5, compressedName);
        }
 
        String compressedPath = entity.getCompressedPath();
        if (compressedPath != null) {
            stmt.bindString(6, compressedPath);
        }
 
        Long compressedSize = entity.getCompressedSize();
        if (compressedSize != null) {
            stmt.bindLong(7, compressedSize);
        }
 
        Boolean compressed = entity.getCompressed();
        if (compressed != null) {
            // Booleans are written as numbers: compressed = true binds 1 at index 8, the
            // COMPRESSED column, and false binds 0.
            stmt.bindLong(8, compressed ? 1L: 0L);
        }
 
        Boolean googleBackup = entity.getGoogleBackup();
        if (googleBackup != null) {
            stmt.bindLong(9, googleBackup ? 1L: 0L);
        }
 
        Boolean oneDriveBackup = entity.getOneDriveBackup();
        if (oneDriveBackup != null) {
            stmt.bindLong(10, oneDriveBackup ? 1L: 0L);
        }
 
        Boolean dropBoxBackup = entity.getDropBoxBackup();
        if (dropBoxBackup != null) {
            stmt.bindLong(11, dropBoxBackup ? 1L: 0L);
        }
 
        Boolean nasDriveBackup = entity.getNasDriveBackup();
        if (nasDriveBackup != null) {
            stmt.bindLong(12, nasDriveBackup ? 1L: 0L);
        }
 
        Long created = entity.getCreated();
        if (created != null) {
            // Index 13 is the last column; every bind index in this method is the field's
            // Properties ordinal plus one.
            stmt.bindLong(13, created);
        }
    }

    /**
     * Binds exactly as the DatabaseStatement overload does, but on Android's SQLiteStatement; the
     * two must stay identical or rows written through either path would differ.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Image entity) {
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
 
        String compressedName = entity.getCompressedName();
        if (compressedName != null) {
            stmt.bindString(5, compressedName);
        }
 
        String compressedPath = entity.getCompressedPath();
        if (compressedPath != null) {
            stmt.bindString(6, compressedPath);
        }
 
        Long compressedSize = entity.getCompressedSize();
        if (compressedSize != null) {
            stmt.bindLong(7, compressedSize);
        }
 
        Boolean compressed = entity.getCompressed();
        if (compressed != null) {
            stmt.bindLong(8, compressed ? 1L: 0L);
        }
 
        Boolean googleBackup = entity.getGoogleBackup();
        if (googleBackup != null) {
            stmt.bindLong(9, googleBackup ? 1L: 0L);
        }
 
        Boolean oneDriveBackup = entity.getOneDriveBackup();
        if (oneDriveBackup != null) {
            stmt.bindLong(10, oneDriveBackup ? 1L: 0L);
        }
 
        Boolean dropBoxBackup = entity.getDropBoxBackup();
        if (dropBoxBackup != null) {
            stmt.bindLong(11, dropBoxBackup ? 1L: 0L);
        }
 
        Boolean nasDriveBackup = entity.getNasDriveBackup();
        if (nasDriveBackup != null) {
            stmt.bindLong(12, nasDriveBackup ? 1L: 0L);
        }
 
        Long created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(13, created);
        }
    }

    /**
     * offset is where this table's columns begin in the cursor row, 0 for a plain query on IMAGE;
     * the key is the first of them.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Image readEntity(Cursor cursor, int offset) {
        // Arguments follow column order from offset + 0 for id to offset + 12 for created. A NULL
        // column becomes null, not 0 or false, and a Boolean column reads true for any non-zero
        // stored value.
        Image entity = new Image(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // originalName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // originalPath
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // originalSize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // compressedName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // compressedPath
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // compressedSize
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // compressed
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // googleBackup
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // oneDriveBackup
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // dropBoxBackup
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // nasDriveBackup
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // created
        );
        return entity;
    }
     
    /**
     * Refreshes an existing Image in place using the same column layout as the constructor path,
     * overwriting every field including id, so a NULL column clears the matching field.
     */
    @Override
    public void readEntity(Cursor cursor, Image entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOriginalName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOriginalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOriginalSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCompressedName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCompressedPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCompressedSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        // Stored 0 reads as false, any other number as true and NULL as null; the backup flags
        // below follow the same rule.
        entity.setCompressed(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setGoogleBackup(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setOneDriveBackup(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setDropBoxBackup(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setNasDriveBackup(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setCreated(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Image entity, long rowId) {
        // rowId is the _id SQLite assigned; writing it back makes hasKey return true and lets
        // later updates or deletes target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Image entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Image entity) {
        // Unlike getKey this reads entity directly, so entity must not be null; a null id means no
        // key has been assigned yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for Image entities through this DAO.
        return true;
    }
    
}
