/*
 * Models one item in a success response, combining ids, tags, timestamps, size, link, creator,
 * parent and folder data.
 */
package com.ab.veedify.drives.onedrive.entities.success

import com.google.gson.annotations.SerializedName

data class GraphResponse(
    @SerializedName("@odata.context")
    val odataContext: String,
    val cTag: String,
    val createdBy: CreatedBy,
    val createdDateTime: String,
    val eTag: String,
    val fileSystemInfo: FileSystemInfo,
    val folder: Folder,
    val id: String,
    val lastModifiedBy: LastModifiedBy,
    val lastModifiedDateTime: String,
    val name: String,
    val parentReference: ParentReference,
    val size: Int,
    val webUrl: String
)
