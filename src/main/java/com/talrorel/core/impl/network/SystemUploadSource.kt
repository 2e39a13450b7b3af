/*
 * Provides upload tickets for the upload flow. It requests temporary storage credentials from
 * sts/uploadTicket and copies them into a StsUploadTicket whose provider is set to AWS.
 */
package com.talrorel.core.impl.network

import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import com.talrorel.core.impl.transfer.upload.LDUploadProviderType
import app.net.UploadSource
import lib.sdk.core.common.network.mapper.ResultMapper
import app.transfer.model.StsUploadTicket

internal class SystemUploadSource : UploadSource {
    override suspend fun fetchStsUploadTicket(type: LDUploadFileType, fileType: String?) = ResultMapper.map(
        LDSdkNetworkApiImpl.get<StsUploadTicket>(
            path = "sts/uploadTicket",
            query = buildMap {
                // The server receives the enum constant's name, so renaming an LDUploadFileType
                // entry changes the query. A file type of " png " is sent trimmed as "png".
                put("type", type.name)
                // A blank file type is left out of the query
                fileType?.trim()?.takeIf { it.isNotBlank() }?.let { put("fileType", it) }
            },
            type = StsUploadTicketTypeToken().type,
        ),
        {
            // A null response still yields a ticket with every field null. The provider is always
            // AWS, whatever the server returns.
            StsUploadTicket(
                accessKeyId = it?.accessKeyId,
                accessKeySecret = it?.accessKeySecret,
                baseUrl = it?.baseUrl,
                endpoint = it?.endpoint,
                bucket = it?.bucket,
                expiration = it?.expiration,
                path = it?.path,
                region = it?.region,
                securityToken = it?.securityToken,
                objectKey = it?.objectKey,
                presignedUrl = it?.presignedUrl,
                uploadProviderType = LDUploadProviderType.AWS
            )
        },
    )
}
