/*
 * Queries and updates the image table through the shared DAO session. Each record holds an
 * original and a compressed path, a compressed flag, a size and one backup flag per destination:
 * NAS, Google, OneDrive and Dropbox. Lookups of existing records go by original path, while
 * backup-flag updates reload the row by id. Chained where calls are ANDed; whereOr groups
 * alternatives.
 */
package com.ab.veedify.database

import com.ab.veedify.database.entities.Image
import com.ab.veedify.database.entities.ImageDao
import com.ab.veedify.repos.ImagesRepo

object ImageHelper {
    /**
     * Resolved when ImageHelper is first touched; getDaoSession uses !!, so touching this object
     * before DatabaseHelper.initDb throws NullPointerException.
     */
    private val imageDao = DatabaseHelper.getDaoSession().imageDao

    /**
     * Matches either path, so passing a compressed file's path also removes the record of its
     * original. Rows are deleted one by one.
     */
    fun deleteImage(path: String) {
        val images = imageDao.queryBuilder()
            .whereOr(
                ImageDao.Properties.OriginalPath.eq(path),
                ImageDao.Properties.CompressedPath.eq(path)
            )
            .build().list()
        for (image in images) {
            imageDao.delete(image)
        }
    }

    /**
     * Matches the compressed path only, so an original path in the list deletes nothing; an empty
     * list runs no queries.
     */
    fun deleteImages(path: List<String>) {
        for (s in path) {
            val images = imageDao.queryBuilder().where(ImageDao.Properties.CompressedPath.eq(s))
                .build().list()
            for (image in images) {
                imageDao.delete(image)
            }
        }
    }

    /**
     * listLazy loads entities from the cursor as they are read rather than all at once; this holds
     * for the other backup queries too.
     */
    val compressedNotBackedUpNasImages: List<Image>
        get() = imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(true))
            .where(ImageDao.Properties.NasDriveBackup.eq(false))
            .build().listLazy()

    val compressedNotBackedUpGoogleImages: List<Image>
        get() = imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(true))
            .where(ImageDao.Properties.GoogleBackup.eq(false))
            .build().listLazy()

    val compressedNotBackedUpOneDriveImages: List<Image>
        get() = imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(true))
            .where(ImageDao.Properties.OneDriveBackup.eq(false))
            .build().listLazy()

    val compressedNotBackedUpDropBoxImages: List<Image>
        get() = imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(true))
            .where(ImageDao.Properties.DropBoxBackup.eq(false))
            .build().listLazy()

    /**
     * Selects rows that are not compressed but have at least one backup flag set.
     */
    val unCompressedBackedUpImages: List<Image>
        get() = imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(false))
            .whereOr(
                ImageDao.Properties.NasDriveBackup.eq(true),
                ImageDao.Properties.GoogleBackup.eq(true),
                ImageDao.Properties.OneDriveBackup.eq(true),
                ImageDao.Properties.DropBoxBackup.eq(true)
            )
            .build().list() ?: ArrayList()

    /**
     * Returns false only when a stored record's compressed path equals the original path, meaning
     * it was compressed in place. It returns true when no record exists or the paths differ.
     * unique() throws if several rows share the original path.
     */
    fun originalExist(image: Image): Boolean {
        val dbImage = imageDao.queryBuilder()
            .where(ImageDao.Properties.OriginalPath.eq(image.originalPath))
            .build().unique()
        return if (dbImage != null) {
            image.originalPath != dbImage.compressedPath
        } else {
            true
        }
    }

    fun getCompressedImages(): List<Image> {
        return imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(true))
            .build().list() ?: return ArrayList()
    }

    fun exists(image: Image): Boolean {
        val dbImage = imageDao.queryBuilder()
            .where(ImageDao.Properties.OriginalPath.eq(image.originalPath))
            .build().unique()
        return dbImage != null
    }

    /**
     * Returns the stored record when one exists, otherwise the argument unchanged.
     */
    fun getImage(image: Image): Image {
        val dbImage = imageDao.queryBuilder()
            .where(ImageDao.Properties.OriginalPath.eq(image.originalPath))
            .build().unique()
        return dbImage ?: image
    }

    /**
     * A null id inserts a new row; an existing id replaces that row.
     */
    fun addImage(image: Image) {
        imageDao.insertOrReplace(image)
    }

    /**
     * The row is written first, so the entity passed to the repository already carries its
     * assigned id.
     */
    fun addCompressedImage(image: Image) {
        addImage(image)
        ImagesRepo.updateImage(image)
    }

    /**
     * The same pattern holds for all four destinations. An unsaved image (null id) gets its flag
     * set to true whatever result is, then is inserted. A saved one is reloaded by id and its flag
     * set to result; if that row is gone, nothing is written.
     */
    fun updateNasDriveBackUpImage(image: Image, result: Boolean) {
        if (image.id == null) {
            image.nasDriveBackup = true
            addImage(image)
        } else {
            val dbImage = imageDao.queryBuilder()
                .where(ImageDao.Properties.Id.eq(image.id))
                .build().unique()
            if (dbImage != null) {
                dbImage.nasDriveBackup = result
                imageDao.update(dbImage)
            }
        }
    }

    fun updateGoogleDriveBackUpImage(image: Image, result: Boolean) {
        if (image.id == null) {
            image.googleBackup = true
            addImage(image)
        } else {
            val dbImage = imageDao.queryBuilder()
                .where(ImageDao.Properties.Id.eq(image.id))
                .build().unique()
            if (dbImage != null) {
                dbImage.googleBackup = result
                imageDao.update(dbImage)
            }
        }
    }

    fun updateOneDriveBackUpImage(image: Image, result: Boolean) {
        if (image.id == null) {
            image.oneDriveBackup = true
            addImage(image)
        } else {
            val dbImage = imageDao.queryBuilder()
                .where(ImageDao.Properties.Id.eq(image.id))
                .build().unique()
            if (dbImage != null) {
                dbImage.oneDriveBackup = result
                imageDao.update(dbImage)
            }
        }
    }

    fun updateDropBoxBackUpImage(image: Image, result: Boolean) {
        if (image.id == null) {
            image.dropBoxBackup = true
            addImage(image)
        } else {
            val dbImage = imageDao.queryBuilder()
                .where(ImageDao.Properties.Id.eq(image.id))
                .build().unique()
            if (dbImage != null) {
                dbImage.dropBoxBackup = result
                imageDao.update(dbImage)
            }
        }
    }

    /**
     * Sums compressedSize over compressed rows, e.g. sizes 100, 200 and 300 give 600; no rows give
     * 0.
     */
    fun getCompressedImagesSize(): Long {
        var size = 0L

        val dbImages = imageDao.queryBuilder()
            .where(ImageDao.Properties.Compressed.eq(true))
            .build().listLazy()

        for (i in dbImages.indices) {
            size += dbImages[i].compressedSize
        }

        return size
    }

    /**
     * count() runs a COUNT query without loading entities; the Long result is narrowed to Int.
     */
    fun getCompressedImagesCount(): Int {
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).count().toInt()
    }
}
