/*
 * Maps an UploadDto to an UploadRecord, turning numeric fields into strings.
 */
package app.transfer.upload.mapper

import app.net.model.dto.UploadDto
import app.net.model.chat.UploadRecord

fun toModel(dto: UploadDto): UploadRecord {
    // Each element is narrowed with toByte() and the bytes are decoded as UTF-8; null content
    // stays null.
    val contentStr = dto.content?.map { it.toByte() }?.toByteArray()?.toString(Charsets.UTF_8)

    return UploadRecord(
        path = dto.path,
        type = dto.type,
        size = dto.fileSize?.toString(),
        timestamp = dto.timestamp?.toString(),
        content = contentStr,
        expiration = dto.expiration
    )
}
