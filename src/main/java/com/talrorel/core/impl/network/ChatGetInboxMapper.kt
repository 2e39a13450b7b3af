/*
 * Maps inbox upload DTOs to upload records, element by element, through toModel.
 */
package com.talrorel.core.impl.network

import app.transfer.upload.mapper.toModel
import app.net.model.chat.UploadRecord
import app.net.model.dto.UploadDto

object ChatGetInboxMapper : (List<UploadDto>?) -> List<UploadRecord>? {
    override fun invoke(dtos: List<UploadDto>?): List<UploadRecord>? {
        // A null list stays null rather than becoming an empty list.
        return dtos?.map { message ->
            toModel(message)
        }
    }
}
