package com.ab.veedify.database.entities;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

@Entity
public class Image {

    @Id
    public Long id;

    public String originalName;
    public String originalPath;
    public Long originalSize;

    public String compressedName;
    public String compressedPath;
    public Long compressedSize;

    public Boolean compressed = false;
    public Boolean googleBackup = false;
    public Boolean oneDriveBackup = false;
    public Boolean dropBoxBackup = false;
    public Boolean nasDriveBackup = false;
    public Long created;

    @Generated(hash = 547707517)
    public Image(Long id, String originalName, String originalPath, Long originalSize,
                 String compressedName, String compressedPath, Long compressedSize, Boolean compressed,
                 Boolean googleBackup, Boolean oneDriveBackup, Boolean dropBoxBackup,
                 Boolean nasDriveBackup, Long created) {
        this.id = id;
        this.originalName = originalName;
        this.originalPath = originalPath;
        this.originalSize = originalSize;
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

    @Generated(hash = 1254499359)
    public Image() {
    }

    @Keep
    public Image(String originalName, String originalPath,
                 Long originalSize, Long created) {
        this.originalName = originalName;
        this.originalPath = originalPath;
        this.originalSize = originalSize;
        this.created = created;
    }

    public boolean isBackedUp(boolean nas, boolean google, boolean oneDrive, boolean dropBox) {
        boolean backUp = true;
        //NAS Drive check
        if (nas)
            backUp = nasDriveBackup;

        //Google Drive check
        if (google && !googleBackup)
            backUp = false;

        //One Drive check
        if (oneDrive && !oneDriveBackup)
            backUp = false;

        //Drop Box check
        if (dropBox && !dropBoxBackup)
            backUp = false;

        return backUp;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOriginalName() {
        return this.originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getOriginalPath() {
        return this.originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public Long getOriginalSize() {
        return this.originalSize;
    }

    public void setOriginalSize(Long originalSize) {
        this.originalSize = originalSize;
    }

    public String getCompressedName() {
        return this.compressedName;
    }

    public void setCompressedName(String compressedName) {
        this.compressedName = compressedName;
    }

    public String getCompressedPath() {
        return this.compressedPath;
    }

    public void setCompressedPath(String compressedPath) {
        this.compressedPath = compressedPath;
    }

    public Long getCompressedSize() {
        return this.compressedSize;
    }

    public void setCompressedSize(Long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public Boolean getCompressed() {
        return this.compressed;
    }

    public void setCompressed(Boolean compressed) {
        this.compressed = compressed;
    }

    public Boolean getGoogleBackup() {
        return this.googleBackup;
    }

    public void setGoogleBackup(Boolean googleBackup) {
        this.googleBackup = googleBackup;
    }

    public Boolean getOneDriveBackup() {
        return this.oneDriveBackup;
    }

    public void setOneDriveBackup(Boolean oneDriveBackup) {
        this.oneDriveBackup = oneDriveBackup;
    }

    public Boolean getDropBoxBackup() {
        return this.dropBoxBackup;
    }

    public void setDropBoxBackup(Boolean dropBoxBackup) {
        this.dropBoxBackup = dropBoxBackup;
    }

    public Boolean getNasDriveBackup() {
        return this.nasDriveBackup;
    }

    public void setNasDriveBackup(Boolean nasDriveBackup) {
        this.nasDriveBackup = nasDriveBackup;
    }

    public Long getCreated() {
        return this.created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

}
