/*
 * Holds one video's record: the source file's name, path, size and duration, the compressed copy's
 * name, path and size, a compressed flag, one flag per backup target, and a created value. Apart
 * from accessors, its only logic is isBackedUp, which checks the backup flags against the targets
 * a caller asks about.
 */
package com.ab.veedify.database.entities;

public class Video {

    public Long id;
    public String originalName;
    public String originalPath;
    public Long originalSize;
    public Long videoDuration;
    public String compressedName;
    public String compressedPath;
    public Long compressedSize;
    /**
     * Flags start false, so an object built with the no-argument or four-argument constructor
     * reads as not compressed and not backed up; the full constructor overwrites them and may set
     * them to null.
     */
    public Boolean compressed = false;
    public Boolean googleBackup = false;
    public Boolean oneDriveBackup = false;
    public Boolean dropBoxBackup = false;
    public Boolean nasDriveBackup = false;
    public Long created;

    public Video() {
    }

    /**
     * Sets every field; the parameter named duration fills videoDuration.
     */
    public Video(Long id, String originalName, String originalPath, Long originalSize, Long duration, String compressedName, String compressedPath, Long compressedSize, Boolean compressed, Boolean googleBackup, Boolean oneDriveBackup, Boolean dropBoxBackup, Boolean nasDriveBackup, Long created) {
        this.id = id;
        this.originalName = originalName;
        this.originalPath = originalPath;
        this.originalSize = originalSize;
        this.videoDuration = duration;
        this.compressedName = compressedName;
        this.compressedPath = compressedPath;
        this.compressedSize = compressedSize;
        this.compressed = compressed;
        this.googleBackup = googleBackup;
        this.oneDriveBackup = oneDriveBackup;
        this.dropBoxBackup = dropBoxBackup;
        this.nasDriveBackup = nasDriveBackup;
        this.created = created;
    }

    /**
     * Builds a record for a source file that has not been processed: id, videoDuration and the
     * compressed name, path and size stay null, and the flags keep their false defaults.
     */
    public Video(String originalName, String originalPath, Long originalSize, Long created) {
        this.originalName = originalName;
        this.originalPath = originalPath;
        this.originalSize = originalSize;
        this.created = created;
    }

    /**
     * Returns true only when every target whose argument is true has its flag set, and targets
     * passed as false are ignored. For example, nas and google true with nasDriveBackup true and
     * googleBackup false gives false, while all four arguments false gives true. A flag is unboxed
     * only when its target is requested, so a null flag throws NullPointerException only in that
     * case.
     */
    public boolean isBackedUp(boolean nas, boolean google, boolean oneDrive, boolean dropBox){
        // Each step ANDs in the previous result, so one missing requested backup makes the final
        // value false.
        boolean nasAllowed = !nas || nasDriveBackup;
        boolean googleAllowed = (!google || googleBackup) && nasAllowed;
        boolean oneDriveAllowed = (!oneDrive || oneDriveBackup) && googleAllowed;
        return (!dropBox || dropBoxBackup) && oneDriveAllowed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public Long getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(Long originalSize) {
        this.originalSize = originalSize;
    }

    public Long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(Long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getCompressedName() {
        return compressedName;
    }

    public void setCompressedName(String compressedName) {
        this.compressedName = compressedName;
    }

    public String getCompressedPath() {
        return compressedPath;
    }

    public void setCompressedPath(String compressedPath) {
        this.compressedPath = compressedPath;
    }

    public Long getCompressedSize() {
        return compressedSize;
    }

    public void setCompressedSize(Long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public void setCompressed(Boolean compressed) {
        this.compressed = compressed;
    }

    public Boolean getGoogleBackup() {
        return googleBackup;
    }

    public void setGoogleBackup(Boolean googleBackup) {
        this.googleBackup = googleBackup;
    }

    public Boolean getOneDriveBackup() {
        return oneDriveBackup;
    }

    public void setOneDriveBackup(Boolean oneDriveBackup) {
        this.oneDriveBackup = oneDriveBackup;
    }

    public Boolean getDropBoxBackup() {
        return dropBoxBackup;
    }

    public void setDropBoxBackup(Boolean dropBoxBackup) {
        this.dropBoxBackup = dropBoxBackup;
    }

    public Boolean getNasDriveBackup() {
        return nasDriveBackup;
    }

    public void setNasDriveBackup(Boolean nasDriveBackup) {
        this.nasDriveBackup = nasDriveBackup;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

}
