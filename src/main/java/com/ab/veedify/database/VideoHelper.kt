/*
 * Wraps the greenDAO Video table: it deletes rows by file path, lists videos by compression state
 * and by per-target backup flags, and sums or counts compressed videos. Every method goes through
 * one shared VideoDao taken from DatabaseHelper's session, and the object holds no other state.
 * The update methods write backup results by inserting a video that has no id yet, or else by
 * changing one flag on the stored row. The query methods read those flags back.
 */
package com.ab.veedify.database

import com.ab.veedify.database.entities.Video
import com.ab.veedify.database.entities.VideoDao
import com.ab.veedify.repos.VideosRepo

object VideoHelper {


    /**
     * This is read once, when the object is first touched, so DatabaseHelper's session must be
     * usable before any call here.
     */
    private val videoDao: VideoDao = DatabaseHelper.getDaoSession().videoDao


    fun deleteVideo(path: String) {
        // This matches a row whose original or compressed path equals the given path, so a video
        // can be removed through either of its files. No match deletes nothing.
        val videos = videoDao
            .queryBuilder()
            .whereOr(
                VideoDao.Properties
                    .OriginalPath
                    .eq(path),
                VideoDao
                    .Properties
                    .CompressedPath
                    .eq(path)
            )
            .build().list()
        videos.forEach { videoDao.delete(it) }
    }

    fun deleteVideos(path: List<String>) {
        path.forEach {
            // Unlike deleteVideo, only the compressed path is matched here, so passing an original
            // path removes no row.
            val videos = videoDao
                .queryBuilder()
                .where(
                    VideoDao
                        .Properties.CompressedPath
                        .eq(it)
                )
                .build().list()
            videos.forEach { videoDao.delete(it) }
        }

    }


    fun getUnCompressedBackedUpVideos(): List<Video> {
        // Conditions in separate where and whereOr calls are joined with AND. This gives rows that
        // are not compressed and have at least one of the four backup flags set.
        return videoDao
            .queryBuilder()
            .where(
                VideoDao.Properties.Compressed.eq(false)
            ).whereOr(
                VideoDao.Properties.NasDriveBackup.eq(true),
                VideoDao.Properties.GoogleBackup.eq(true),
                VideoDao.Properties.OneDriveBackup.eq(true),
                VideoDao.Properties.DropBoxBackup.eq(true)
            )
            .build().list() ?: arrayListOf()
    }

    fun getCompressedNotBackedUpNasVideos(): List<Video> {
        // The two where calls are ANDed, giving compressed rows whose NAS flag is false. The next
        // three methods follow the same pattern for the other backup targets.
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            )
            .where(
                (VideoDao.Properties.NasDriveBackup.eq(false))
            )
            .build().listLazy()
    }

    fun getCompressedNotBackedUpGoogleVideos(): List<Video> {
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            )
            .where(
                (VideoDao.Properties.GoogleBackup.eq(false))
            )
            .build().listLazy()
    }

    fun getCompressedNotBackedUpOneDriveVideos(): List<Video> {
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            )
            .where(
                (VideoDao.Properties.OneDriveBackup.eq(false))
            )
            .build().listLazy()
    }

    fun getCompressedNotBackedUpDropBoxVideos(): List<Video> {
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            )
            .where(
                (VideoDao.Properties.DropBoxBackup.eq(false))
            )
            .build().listLazy()
    }

    fun getCompressedVideos(): List<Video> {
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            )
            .build().list()
    }

    fun addVideo(video: Video) {
        // With insertOrReplace, a video whose id is already stored overwrites that row instead of
        // adding another.
        videoDao.insertOrReplace(video)
    }

    fun addCompressedVideo(video: Video) {
        addVideo(video)
        VideosRepo.updateVideo(video)
    }

    /**
     * This looks the video up by original path and returns the stored row, or the passed video
     * itself when none matches. unique() throws if more than one row shares that path, and exists
     * below uses the same lookup.
     */
    fun getVideo(video: Video): Video {
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao
                    .Properties.OriginalPath
                    .eq(video.originalPath))
            )
            .build().unique() ?: video
    }

    fun exists(video: Video): Boolean {
        return videoDao.queryBuilder()
            .where(
                (VideoDao
                    .Properties.OriginalPath
                    .eq(video.originalPath))
            )
            .build().unique() != null
    }

    /**
     * This gives false only when a stored row with this original path has the same value as its
     * compressed path. No match, or a different compressed path, gives true. Example: originalPath
     * and compressedPath both "/v/a.mp4" gives false, but compressedPath "/v/c/a.mp4" gives true.
     */
    fun originalExist(video: Video): Boolean {
        return videoDao.queryBuilder()
            .where(
                (VideoDao
                    .Properties.OriginalPath
                    .eq(video.originalPath))
            )
            .build().unique().let {
                it == null || video.originalPath != it.compressedPath
            }
    }

    fun updateNasDriveBackUpVideo(
        video: Video,
        result: Boolean
    ) {
        // A video with no id has never been stored, so its flag is set to true regardless of
        // result and the whole object is inserted. Otherwise the row is reloaded by id and only
        // its NAS flag is set to result, so other edits on the passed object are not saved. An id
        // with no matching row does nothing. The Google Drive, OneDrive and Dropbox methods below
        // work the same way.
        if (video.id == null) {
            video.nasDriveBackup = true
            addVideo(video)
        } else
            videoDao
                .queryBuilder()
                .where(
                    VideoDao.Properties.Id.eq(
                        video.id
                    )
                )
                .build()
                .unique()
                ?.let {
                    it.nasDriveBackup = result
                    videoDao.update(it)
                }
    }

    fun updateGoogleDriveBackUpVideo(
        video: Video,
        result: Boolean
    ) {
        if (video.id == null) {
            video.googleBackup = true
            addVideo(video)
        } else
            videoDao
                .queryBuilder()
                .where(
                    VideoDao.Properties.Id.eq(
                        video.id
                    )
                )
                .build()
                .unique()
                ?.let {
                    it.googleBackup = result
                    videoDao.update(it)
                }
    }

    fun updateOneDriveBackUpVideo(
        video: Video,
        result: Boolean
    ) {
        if (video.id == null) {
            video.oneDriveBackup = true
            addVideo(video)
        } else
            videoDao
                .queryBuilder()
                .where(
                    VideoDao.Properties.Id.eq(
                        video.id
                    )
                )
                .build()
                .unique()
                ?.let {
                    it.oneDriveBackup = result
                    videoDao.update(it)
                }
    }

    fun updateDropBoxBackUpVideo(
        video: Video,
        result: Boolean
    ) {
        if (video.id == null) {
            video.dropBoxBackup = true
            addVideo(video)
        } else
            videoDao
                .queryBuilder()
                .where(
                    VideoDao.Properties.Id.eq(
                        video.id
                    )
                )
                .build()
                .unique()
                ?.let {
                    it.dropBoxBackup = result
                    videoDao.update(it)
                }
    }


    /**
     * This adds up compressedSize over every compressed row as a Long. With no compressed rows the
     * sum is 0.
     */
    fun getCompressedVideosSize(): Long {
        return videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            )
            .build().listLazy().sumOf {
                it.compressedSize
            }
    }

    /**
     * The count is done in the database without loading rows, and the Long result is narrowed to
     * Int.
     */
    fun getCompressedVideosCount(): Int {
        return (videoDao
            .queryBuilder()
            .where(
                (VideoDao.Properties.Compressed.eq(true))
            ).count()).toInt()
    }


}
