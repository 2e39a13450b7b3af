/*
 * Uploads one local file to an S3-compatible store with temporary session credentials taken from
 * an upload ticket. The ticket's bucket, provider type, credentials and region are checked first,
 * and the object is named with a random UUID plus the resolved extension.
 * LDStsUploadObjectAssembler supplies the key and URL for the descriptor. A new client, optionally
 * pointed at the ticket's endpoint, runs a blocking put that cancellation can interrupt. Progress
 * events pass through a lock and a flag that the put's end sets, and the client is shut down once
 * the put succeeds or fails.
 */
package com.talrorel.core.impl.transfer.upload.aws

import com.amazonaws.AmazonServiceException
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.regions.RegionUtils
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import app.log.Logger
import app.transfer.model.CoroutineUtils
import app.transfer.model.StsUploadTicket
import app.transfer.model.UploadObjectDescriptor
import app.transfer.model.UploadRequest
import app.transfer.model.UploadResult
import com.talrorel.core.impl.transfer.upload.LDStsUploadObjectAssembler
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

/**
 * 作用：AWS S3 上传的私有实现细节。
 *
 * 说明：公共 `LDAwsUploadProvider` 调用这里的 suspend 函数。
 */

internal suspend fun uploadWithTicket(
    ticket: StsUploadTicket,
    request: UploadRequest,
    onProgress: (Long, Long) -> Unit
): UploadResult {
    // A null or whitespace-only bucket ends up blank and fails the check below, so no upload
    // starts without a bucket.
    val bucketName = ticket.bucket?.trim().orEmpty()
    if (bucketName.isBlank()) {
        throw IllegalStateException("upload ticket bucket is empty")
    }
    val providerType = checkNotNull(ticket.uploadProviderType) {
        "upload provider type is empty"
    }
    val fileSuffix = LDStsUploadObjectAssembler.resolveFileExtension(
        request.originalFileName,
        request.fallbackExtension
    )
    // A dashless UUID gives 32 hex characters, so a suffix of "jpg" yields "<32 hex>.jpg", while a
    // null or blank suffix yields the bare UUID with no trailing dot.
    val fileName = buildString {
        append(UUID.randomUUID().toString().replace("-", ""))
        if (!fileSuffix.isNullOrBlank()) {
            append('.')
            append(fileSuffix)
        }
    }
    // The key is built from the bucket name first, then the ticket path, then the generated file
    // name, in that order.
    val objectKey = LDStsUploadObjectAssembler.joinPathSegments(
        bucketName,
        ticket.path,
        fileName
    )
    val descriptor = UploadObjectDescriptor(
        fileName = fileName,
        objectKey = objectKey,
        fullUrl = LDStsUploadObjectAssembler.buildUploadUrl(ticket.baseUrl, objectKey),
        bucket = bucketName,
        providerType = providerType
    )
    val credentials = BasicSessionCredentials(
        CoroutineUtils.requireField(ticket.accessKeyId, "accessKeyId"),
        CoroutineUtils.requireField(ticket.accessKeySecret, "accessKeySecret"),
        CoroutineUtils.requireField(ticket.securityToken, "securityToken")
    )
    val regionName = CoroutineUtils.requireField(ticket.region, "region")
    // Regions.fromName throws on an unknown name; runCatching turns that into null, so an unknown
    // name and a failed region lookup end in the same error.
    val awsRegion = runCatching { Regions.fromName(regionName) }.getOrNull()
        ?: throw IllegalStateException("unsupported aws region: $regionName")
    val region = RegionUtils.getRegion(awsRegion.getName())
        ?: throw IllegalStateException("unsupported aws region: $regionName")
    // Connections must open within 30 s, reads time out after 60 s, and a failed request is
    // retried at most twice after the first attempt.
    val clientConfiguration = ClientConfiguration().apply {
        connectionTimeout = 30000
        socketTimeout = 60000
        maxErrorRetry = 2
    }
    val client = AmazonS3Client(credentials, region, clientConfiguration).apply {
        // Path-style addressing (<endpoint>/<bucket>/<key>) and plain payload signing, which every
        // S3-compatible store (the loopback s3rver included) accepts.
        setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build())
        // An endpoint that is null or blank is skipped, and the client then keeps the endpoint it
        // derives from the region.
        ticket.endpoint
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { endpoint ->
                val normalizedEndpoint = if (
                    endpoint.startsWith("http://", ignoreCase = true) ||
                    endpoint.startsWith("https://", ignoreCase = true)
                ) {
                    endpoint
                } else {
                    "https://$endpoint"
                }
                // An endpoint that URI cannot parse becomes null here and is then passed on
                // unchanged.
                val uri = runCatching { URI(normalizedEndpoint) }.getOrNull()
                val host = uri?.host
                // Strip a leading "<bucket>." from the host so the client gets the plain endpoint
                val safeEndpoint = if (
                    uri != null &&
                    host != null &&
                    host.lowercase().startsWith("${descriptor.bucket.lowercase()}.")
                ) {
                    // With bucket "media" and host "media.s3.example.com", the six-character
                    // prefix "media." is cut, leaving "s3.example.com"; the match ignores case,
                    // and scheme, user info, port, path, query and fragment are kept.
                    val bucketPrefix = "${descriptor.bucket.lowercase()}."
                    URI(
                        uri.scheme,
                        uri.userInfo,
                        host.substring(bucketPrefix.length),
                        uri.port,
                        uri.path,
                        uri.query,
                        uri.fragment
                    ).toString()
                } else {
                    normalizedEndpoint
                }
                setEndpoint(safeEndpoint)
            }
    }
    // The content type is set only for a non-blank MIME type, and the length is declared up front
    // from the file.
    val metadata = ObjectMetadata().apply {
        request.mimeType
            ?.takeIf { it.isNotBlank() }
            ?.let { contentType = it }
        contentLength = request.file.length()
    }
    val totalBytes = request.file.length()
    var uploadedBytes = 0L
    // The client delivers progress on its own thread, so an event can come after the put has ended
    // (aborted or done); such an event is dropped, and the lock keeps one from racing the end.
    var putEnded = false
    val progressLock = Any()
    val listenerProgress: (Long, Long) -> Unit = { sent, total ->
        synchronized(progressLock) { if (!putEnded) onProgress(sent, total) }
    }
    val putRequest = PutObjectRequest(
        descriptor.bucket,
        descriptor.objectKey,
        request.file
    ).apply {
        this.metadata = metadata
        this.withGeneralProgressListener { progressEvent ->
            val increment = progressEvent.bytesTransferred.coerceAtLeast(0L)
            if (increment > 0L) {
                uploadedBytes += increment
                listenerProgress(
                    uploadedBytes.coerceAtMost(totalBytes),
                    totalBytes
                )
            }
        }
    }
    // The success path and the failure path both pass through the finally below, which shuts down
    // the client created for this call.
    return try {
        // putObject blocks the current thread, and this function does not switch dispatchers.
        // A cancelled task interrupts the thread, which aborts the put at its next read of the file.
        val result = try {
            runInterruptible { client.putObject(putRequest) }
        } finally {
            // Setting the flag in a finally, under the lock, means no listener event reaches
            // onProgress after the put has returned or thrown.
            synchronized(progressLock) { putEnded = true }
        }
        Logger.info(
            "AwsUploadProvider",
            CoroutineUtils.formatLog(
                "TRANSFER_UPLOAD",
                "aws_success",
                "bucket" to descriptor.bucket,
                "objectKey" to descriptor.objectKey,
                "eTag" to result.eTag,
                "versionId" to result.versionId
            )
        )
        // This call does not go through putEnded, so after success the caller always ends at
        // totalBytes of totalBytes, even for an empty file that never produced an increment.
        onProgress(totalBytes, totalBytes)
        // The size is read from the file again here instead of reusing totalBytes.
        CoroutineUtils.buildUploadResult(
            descriptor = descriptor,
            mimeType = request.mimeType,
            size = request.file.length(),
            eTag = result.eTag,
            version = result.versionId
        )
    } catch (throwable: Throwable) {
        // Only service errors carry a status code and request id; for any other throwable both are
        // logged as null.
        val serviceException = throwable as? AmazonServiceException
        Logger.warn(
            "AwsUploadProvider",
            CoroutineUtils.formatLog(
                "TRANSFER_UPLOAD",
                "aws_failure",
                "bucket" to descriptor.bucket,
                "objectKey" to descriptor.objectKey,
                "statusCode" to serviceException?.statusCode,
                "requestId" to serviceException?.requestId,
                "message" to CoroutineUtils.throwableMessage(throwable)
            ),
            throwable
        )
        // The original exception is rethrown unchanged after logging, coroutine cancellation
        // included.
        // A put that the task's cancellation aborted ends as that cancellation instead.
        currentCoroutineContext().ensureActive()
        throw throwable
    } finally {
        client.shutdown()
    }
}
