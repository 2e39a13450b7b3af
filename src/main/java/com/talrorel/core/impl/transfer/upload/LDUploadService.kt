/*
 * Uploads a local file through a storage provider, optionally encrypting it first into a temporary
 * copy, and then asks a confirmer to accept the stored object. upload fetches a ticket through the
 * preparation service and hands it to uploadPrepared, turning any exception on that path into a
 * failed Result. uploadPrepared picks the provider, writes the encrypted copy next to the source
 * when the request asks for it, uploads, deletes the copy and finally confirms. Every call shares
 * EncryptedUploadFormat.lastTimestamp, so timestamps stay distinct across concurrent uploads.
 */
package com.talrorel.core.impl.transfer.upload

import app.net.ApiConfig
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import app.transfer.upload.result.UploadResult as ApiResult
import app.client.core.impl.transfer.crypto.EncryptedUploadFormat
import app.transfer.model.NoopUploadConfirmer
import app.transfer.model.PreparedUpload
import app.transfer.model.UploadConfirmPayload
import app.transfer.model.UploadConfirmer
import app.transfer.model.UploadExecutionContext
import app.transfer.model.UploadRequest
import app.client.core.impl.transfer.upload.UploadResult
import com.talrorel.core.impl.transfer.upload.aws.LDAwsUploadProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The preparation service, API config and confirmer are injected, and the confirmer defaults to
 * NoopUploadConfirmer.
 */
class LDUploadService(
    val preparationService: LDUploadTicketPreparationService,
    private val commonApi: ApiConfig,
    private val confirmGateway: UploadConfirmer = NoopUploadConfirmer(),
) {
    /** The SDK's own service: tickets from the SDK's HTTP API. */
    constructor() : this(LDUploadTicketPreparationService(LDSdkNetworkApiImpl), LDSdkNetworkApiImpl.config)

    /**
     * runCatching covers ticket fetch, encryption, upload and confirmation, so a failure at any of
     * these steps arrives as Result.failure instead of a throw.
     */
    suspend fun upload(
        request: UploadRequest,
        onProgress: (readBytes: Long, totalBytes: Long) -> Unit,
    ): Result<UploadResult> = runCatching {
        val preparedTicket = preparationService.prepare(request)
        uploadPrepared(
            ticket = preparedTicket,
            request = request,
            onProgress = onProgress,
        )
    }

    /**
     * This variant throws instead of returning a Result; it is for callers that already hold a
     * ticket. ticket.ticket drives the provider, and ticket.fileType goes into the confirm
     * payload.
     */
    suspend fun uploadPrepared(
        ticket: UploadExecutionContext,
        request: UploadRequest,
        onProgress: (readBytes: Long, totalBytes: Long) -> Unit,
    ): UploadResult {
        // A ticket without a provider type also goes to the AWS provider.
        val provider = when (ticket.ticket.providerType) {
            LDUploadProviderType.AWS, null -> LDAwsUploadProvider
        }
        
        val finalRequest = if (request.encrypted) {
            // The encrypted copy lives in the source's own directory, so a file with no parent
            // path fails here before anything is created.
            val parentDir = checkNotNull(request.file.parentFile) { "upload file parent is empty" }
            // createTempFile already puts the file on disk, so every later exit must delete it:
            // the catch below for encryption errors and the finally around the upload otherwise.
            val encryptedFile = File.createTempFile("ld_upload_encrypted_", ".tmp", parentDir)
            try {

            // Encrypt into the temp file: timestamp header, AES/CTR body, trailer.
            val input = request.file
            require(input.isFile) { "input must be a readable file" }
            require(input.absolutePath != encryptedFile.absolutePath) { "input and output must be different files" }
            encryptedFile.parentFile?.mkdirs()
            // 42-bit millisecond timestamp, kept strictly increasing between calls
            val lastTimestamp = EncryptedUploadFormat.lastTimestamp
            var previous: Long
            var timestamp: Long
            // If lastTimestamp is 1000 and the clock reads 1000 or 999, timestamp becomes 1001. If
            // another thread changes lastTimestamp between get and compareAndSet, the loop retries
            // with the fresh value, so two calls never publish the same timestamp.
            do {
                previous = lastTimestamp.get()
                timestamp = System.currentTimeMillis() and 0x3ffffffffffL
                if (timestamp <= previous) {
                    timestamp = (previous + 1L) and 0x3ffffffffffL
                }
            } while (!lastTimestamp.compareAndSet(previous, timestamp))
            // key and IV are the two halves of the SHA-256 of the timestamp
            val digest = MessageDigest.getInstance("SHA-256").digest(EncryptedUploadFormat.longToBytes(timestamp))
            val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(digest.copyOfRange(0, 16), "AES"),
                    IvParameterSpec(digest.copyOfRange(16, 32)),
                )
            }
            // The 8-byte header carries the same timestamp, shifted left by 10 bits and ORed with
            // two constant bits. It is written unencrypted before any cipher output.
            FileInputStream(input).use { source ->
                FileOutputStream(encryptedFile, false).use { sink ->
                    sink.write(
                        EncryptedUploadFormat.longToBytes(
                            ((timestamp and 0x3ffffffffffL) shl 10) or 4L or 0x4000000000000000L,
                        ),
                    )
                    // The source is read in 64 KiB blocks. update may return null or an empty
                    // array for a block, and those results are skipped.
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = source.read(buffer)
                        // At end of input, doFinal flushes whatever the cipher held back, and then
                        // the trailer goes after the last ciphertext byte.
                        if (read == -1) {
                            val finalBytes = cipher.doFinal()
                            if (finalBytes.isNotEmpty()) {
                                sink.write(finalBytes)
                            }
                            sink.write(EncryptedUploadFormat.TRAILER)
                            break
                        }
                        val chunk = cipher.update(buffer, 0, read)
                        if (chunk != null && chunk.isNotEmpty()) {
                            sink.write(chunk)
                        }
                    }
                }
            }
            } catch (t: Throwable) {
                // A failed encryption leaves no temp file behind.
                encryptedFile.delete()
                // Rethrowing keeps the original exception, and no encrypted request is built.
                throw t
            }

            // Every field of the original request is copied except the file, which now points at
            // the encrypted copy.
            val encryptedRequest = UploadRequest(
                file = encryptedFile,
                fileType = request.fileType,
                mimeType = request.mimeType,
                originalFileName = request.originalFileName,
                fallbackExtension = request.fallbackExtension,
                encrypted = request.encrypted
            )
            PreparedUpload(
                request = encryptedRequest,
                temporaryFile = encryptedFile
            )
        } else {
            PreparedUpload(
                request = request,
                temporaryFile = null,
            )
        }
        
        // The finally deletes the encrypted copy even when the provider throws. Unencrypted
        // uploads have no temporaryFile, so the caller's own file is never deleted here.
        val result = try {
            provider.upload(
                ticket.ticket,
                finalRequest.request,
                onProgress,
            )
        } finally {
            finalRequest.temporaryFile?.delete()
        }
        
        // Confirmation runs only after a successful upload and combines the provider's result with
        // the ticket's fileType.
        val confirmResult = confirmGateway.confirmUpload(
            payload = UploadConfirmPayload(
                providerType = result.providerType,
                fileType = ticket.fileType,
                bucket = result.bucket,
                objectKey = result.objectKey,
                fileName = result.fileName,
                fullUrl = result.fullUrl,
                mimeType = result.mimeType,
                sizeBytes = result.sizeBytes,
                eTag = result.eTag,
                versionId = result.versionId,
            ),
        )
        // A confirm failure becomes an IllegalStateException even though the object is already
        // stored. Through upload() it surfaces as Result.failure.
        return when (confirmResult) {
            is ApiResult.Success -> result
            is ApiResult.Failure -> error("confirm upload failed: ${confirmResult.message}")
        }
    }
}
