/*
 * Uploads a media upload plan (a primary file plus optional derived assets such as an image
 * thumbnail or video cover) and returns a TransferRecord that carries a thumb/cover URL
 * descriptor. uploadWithPreparedTickets picks a route from the gateway's runtime type: hand the
 * whole plan to a plan gateway, upload concurrently with prepared tickets, or fall back to
 * uploadSequentialFallback, which uploads the primary and then calls resolveDerivedUrl. Outside
 * the plan-gateway route, only the first derived asset is uploaded, and only when the provider is
 * AWS; otherwise the descriptor is inferred from the content type. Progress is reported as summed
 * sent bytes against an estimated total, and upload turns that into a 0..1 fraction.
 */
package com.talrorel.core.impl.transfer.upload

import app.transfer.model.CoroutineUtils
import app.transfer.model.DerivedMediaUrls
import app.transfer.model.UploadRecordFactory
import app.transfer.model.UploadRequest
import app.transfer.upload.PlanUploadGateway
import app.transfer.upload.TransferRecord
import app.transfer.upload.TransferRequest
import app.transfer.upload.UploadBase
import app.transfer.upload.UploadGateway
import app.transfer.upload.UploadPlan
import app.transfer.upload.UploadTask
import app.transfer.upload.UploadTicketSource
import com.talrorel.core.impl.transfer.LDMediaDerivedAssetKind
import com.talrorel.core.impl.transfer.LDTransferTaskType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicLong

/**
 * 媒体发送上传协调器。
 *
 * 负责根据当前上传网关能力，决定使用“并发工票上传”还是“串行兜底上传”，
 * 并统一衍生资源描述构建逻辑。
 */
internal class LDMediaUploadCoordinator(
    private val uploadGateway: UploadBase,
) {
    /**
     * A thumbnail fills only thumbUrl, while a video cover puts the same URL in both thumbUrl and
     * coverUrl.
     */
    fun createDerivedDescriptor(kind: LDMediaDerivedAssetKind, url: String?): DerivedMediaUrls = when (kind) {
        LDMediaDerivedAssetKind.ImageThumb -> DerivedMediaUrls(thumbUrl = url, coverUrl = null)
        LDMediaDerivedAssetKind.VideoCover -> DerivedMediaUrls(thumbUrl = url, coverUrl = url)
    }

    /**
     * Matching ignores case, so "VIDEO/mp4" yields thumb and cover, "image/png" yields thumb only,
     * and anything else yields no URLs.
     */
    fun buildDescriptorFromContentType(contentType: String?, url: String?): DerivedMediaUrls {
        // A null content type becomes an empty string, matches neither prefix and falls to the
        // no-URL branch.
        val normalized = contentType.orEmpty()
        return when {
            normalized.startsWith("video/", ignoreCase = true) -> DerivedMediaUrls(thumbUrl = url, coverUrl = url)
            normalized.startsWith("image/", ignoreCase = true) -> DerivedMediaUrls(thumbUrl = url, coverUrl = null)
            else -> DerivedMediaUrls(thumbUrl = null, coverUrl = null)
        }
    }

    /**
     * 统一解析衍生资源 URL：
     * - 若上传供应商为 AWS 且存在衍生资源，则上传首个衍生资源并据此构建媒体引用。
     * - 否则退回按 contentType 做兜底推断。
     */
    suspend fun resolveDerivedUrl(
        key: String,
        providerType: LDUploadProviderType?,
        primaryUrl: String?,
        primaryContentType: String?,
        uploadPlan: UploadPlan,
        encrypted: Boolean,
        primarySize: Long,
        totalSize: Long,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): DerivedMediaUrls {
        // Any derived assets after the first are ignored.
        val firstDerived = uploadPlan.derived.firstOrNull()
        return when (providerType) {
            LDUploadProviderType.AWS -> {
                if (firstDerived == null) {
                    buildDescriptorFromContentType(primaryContentType, primaryUrl)
                } else {
                    // The derived upload key is the primary key plus the lowercased kind name, for
                    // example "k-derived-videocover" for VideoCover, so it differs from the
                    // primary's key.
                    val response = uploadGateway.upload(
                        key = "$key-derived-${firstDerived.kind.name.lowercase()}",
                        type = LDTransferTaskType.SendMedia,
                        request = TransferRequest(
                            file = firstDerived.file,
                            contentType = firstDerived.contentType,
                            fileName = firstDerived.fileName,
                            encrypted = encrypted,
                        ),
                        onProgress = { sent, derivedTotal ->
                            val overall = totalSize.coerceAtLeast(primarySize)
                            onProgress(
                                primarySize.coerceAtLeast(0L) + sent.coerceAtLeast(0L).coerceAtMost(derivedTotal.coerceAtLeast(0L)),
                                overall,
                            )
                        },
                    )
                    // Forces a final sent == total report once the derived upload returns,
                    // whatever the last callback reported.
                    onProgress(totalSize, totalSize)
                    // If the derived response has no URL, the primary URL is used for the
                    // descriptor instead.
                    createDerivedDescriptor(firstDerived.kind, response.url ?: primaryUrl)
                }
            }

            null -> buildDescriptorFromContentType(primaryContentType, primaryUrl)
        }
    }

    /**
     * 优先交给可计划上传网关；
     * 网关支持工票上传时并发上传主资源与衍生资源，
     * 否则降级到串行上传兜底。
     */
    suspend fun uploadWithPreparedTickets(
        key: String,
        uploadPlan: UploadPlan,
        encrypted: Boolean,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): TransferRecord {
        // The plan-gateway check comes first, so a gateway that implements both interfaces always
        // takes the delegated route.
        if (uploadGateway is PlanUploadGateway) {
            return uploadGateway.uploadPlan(key, uploadPlan, onProgress)
        }
        // In this route the primary's ticket is prepared up front, and the upload itself runs
        // concurrently with the derived asset's prepare and upload.
        if (uploadGateway is UploadGateway) {
            // coroutineScope ties both async uploads to this call: if either fails, the other is
            // cancelled and the failure is rethrown here.
            return coroutineScope {
                val primary = uploadPlan.primary
                val primaryType = CoroutineUtils.resolveFileType(LDTransferTaskType.SendMedia, primary.contentType)
                val primaryRequest = UploadRequest(
                    file = primary.file,
                    fileType = primaryType,
                    mimeType = primary.contentType,
                    originalFileName = primary.fileName,
                    fallbackExtension = primary.file.extension.takeIf { value -> value.isNotBlank() },
                    encrypted = encrypted,
                )
                val derivedAsset = uploadPlan.derived.firstOrNull()
                // The primary ticket is prepared before any upload starts, because its provider
                // type decides whether the derived asset is uploaded and counted in totalSize.
                val primaryContext = uploadGateway.prepareUpload(primaryRequest)
                val providerType = primaryContext.ticket.providerType
                // Encryption is estimated as 10 extra bytes here, so a 2000-byte file counts as
                // 2010; the serial path uses UploadRecordFactory.estimateSize instead.
                val estimatedPrimarySize = primary.file.length().coerceAtLeast(0L).let { base ->
                    if (encrypted) base + 10L else base
                }
                // Derived bytes count toward the total only when they will be uploaded, so the
                // null branch reports against the primary size alone.
                val estimatedDerivedSize = if (providerType == LDUploadProviderType.AWS && derivedAsset != null) {
                    UploadRecordFactory.estimateSize(derivedAsset.file, encrypted)
                } else {
                    0L
                }
                // The total never falls below the primary estimate; with 2010 primary and 400
                // derived it is 2410.
                val totalSize = (estimatedPrimarySize + estimatedDerivedSize).coerceAtLeast(estimatedPrimarySize)

                // Each concurrent upload writes only its own counter, and dispatchProgress sums
                // both, so callbacks from the two coroutines never overwrite each other's bytes.
                val primaryProgress = AtomicLong(0L)
                val derivedProgress = AtomicLong(0L)
                // Each reported sent value is clamped to between 0 and the larger of the gateway's
                // total and the estimate, so it cannot exceed its share.
                val primaryDeferred = async {
                    uploadGateway.executeUpload(
                        context = primaryContext,
                        request = primaryRequest,
                        onProgress = { sent, total ->
                            primaryProgress.set(sent.coerceAtLeast(0L).coerceAtMost(total.coerceAtLeast(estimatedPrimarySize)))
                            dispatchProgress(onProgress, primaryProgress, derivedProgress, totalSize)
                        },
                    )
                }

                when (providerType) {
                    LDUploadProviderType.AWS -> {
                        // When there is no derived asset, derivedDeferred is null and only the
                        // primary is awaited.
                        val derivedDeferred = derivedAsset?.let { asset ->
                            val derivedRequest = UploadRequest(
                                file = asset.file,
                                fileType = CoroutineUtils.resolveFileType(LDTransferTaskType.SendMedia, asset.contentType),
                                mimeType = asset.contentType,
                                originalFileName = asset.fileName,
                                fallbackExtension = asset.file.extension.takeIf { value -> value.isNotBlank() },
                                encrypted = encrypted,
                            )
                            // The derived ticket is prepared inside its own async block, so its
                            // preparation overlaps the primary upload.
                            async {
                                val derivedContext = uploadGateway.prepareUpload(derivedRequest)
                                uploadGateway.executeUpload(
                                    context = derivedContext,
                                    request = derivedRequest,
                                    onProgress = { sent, total ->
                                        derivedProgress.set(
                                            sent.coerceAtLeast(0L).coerceAtMost(total.coerceAtLeast(estimatedDerivedSize)),
                                        )
                                        dispatchProgress(onProgress, primaryProgress, derivedProgress, totalSize)
                                    },
                                )
                            }
                        }
                        // The primary is awaited first, but both uploads are already running, so
                        // this order doesn't serialize them.
                        val primaryResult = primaryDeferred.await()
                        val derivedResult = derivedDeferred?.await()
                        // Setting both counters to their estimates makes the final dispatch report
                        // sent equal to totalSize, even if the gateways reported fewer bytes.
                        primaryProgress.set(estimatedPrimarySize)
                        derivedProgress.set(estimatedDerivedSize)
                        dispatchProgress(onProgress, primaryProgress, derivedProgress, totalSize)
                        // The derived URL is preferred, then the primary URL; without a derived
                        // asset the kind comes from the content type, taking the result's type
                        // before the plan's.
                        val descriptor = if (derivedAsset != null) {
                            createDerivedDescriptor(derivedAsset.kind, derivedResult?.url ?: primaryResult.url)
                        } else {
                            buildDescriptorFromContentType(primaryResult.contentType ?: primary.contentType, primaryResult.url)
                        }
                        UploadRecordFactory.buildTransferRecord(primaryResult, descriptor, uploadPlan, totalSize)
                    }

                    // In this branch the derived counter stays 0, so the final report is the
                    // primary estimate against a total equal to it.
                    null -> {
                        val primaryResult = primaryDeferred.await()
                        primaryProgress.set(estimatedPrimarySize)
                        dispatchProgress(onProgress, primaryProgress, derivedProgress, totalSize)
                        val descriptor = buildDescriptorFromContentType(primaryResult.contentType ?: primary.contentType, primaryResult.url)
                        // The record size comes from the gateway's reported size, falling back to
                        // the estimate, while the AWS branch always records the estimated total.
                        UploadRecordFactory.buildTransferRecord(primaryResult, descriptor, uploadPlan, primaryResult.size ?: estimatedPrimarySize)
                    }
                }
            }
        }

        // Reached only when the gateway is neither a plan gateway nor a ticket gateway.
        return uploadSequentialFallback(key, uploadPlan, encrypted, onProgress)
    }

    /**
     * 串行兜底路径：
     * - 先上传主资源。
     * - 若上传供应商为 AWS，再上传首个衍生资源并据此解析访问 URL；否则按 contentType 推断。
     */
    suspend fun uploadSequentialFallback(
        key: String,
        uploadPlan: UploadPlan,
        encrypted: Boolean,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): TransferRecord {
        // Unlike the concurrent route, the derived size is counted whenever a derived asset
        // exists, before the provider type is known.
        val primarySize = UploadRecordFactory.estimateSize(uploadPlan.primary.file, encrypted)
        val derivedSize = uploadPlan.derived.firstOrNull()?.let { asset -> UploadRecordFactory.estimateSize(asset.file, encrypted) } ?: 0L
        val totalSize = primarySize + derivedSize
        val primaryRequest = TransferRequest(
            file = uploadPlan.primary.file,
            contentType = uploadPlan.primary.contentType,
            fileName = uploadPlan.primary.fileName,
            encrypted = encrypted,
        )
        // Primary progress is reported against the full total, so with a 1000-byte primary and a
        // 500-byte derived file the primary phase ends near 1000/1500.
        val primaryResult = uploadGateway.upload(
            key = key,
            type = LDTransferTaskType.SendMedia,
            request = primaryRequest,
            onProgress = { sent, _ ->
                onProgress(sent.coerceAtLeast(0L).coerceAtMost(totalSize.coerceAtLeast(primarySize)), totalSize.coerceAtLeast(primarySize))
            },
        )
        val mediaUrl = primaryResult.url
        val providerType = primaryResult.providerType
        // For AWS this also uploads the derived asset and continues progress from primarySize up
        // to totalSize.
        val derived = resolveDerivedUrl(
            key = key,
            providerType = providerType,
            primaryUrl = mediaUrl,
            primaryContentType = primaryResult.contentType ?: uploadPlan.primary.contentType,
            uploadPlan = uploadPlan,
            encrypted = encrypted,
            primarySize = primarySize,
            totalSize = totalSize,
            onProgress = onProgress,
        )
        // Without AWS no derived bytes are sent, so a final primarySize/primarySize report marks
        // completion even though the earlier reports used a larger total.
        if (providerType != LDUploadProviderType.AWS) onProgress(primarySize, primarySize)
        val bytesForRecord = when (providerType) {
            // A positive total wins for AWS; a zero total falls back to the reported size, then to
            // the estimate.
            LDUploadProviderType.AWS -> if (totalSize > 0L) totalSize else primaryResult.size ?: primarySize
            null -> primaryResult.size ?: primarySize
        }
        return UploadRecordFactory.buildTransferRecord(primaryResult, derived, uploadPlan, bytesForRecord)
    }

    /** [uploadWithPreparedTickets] for a transfer task, progress as a fraction 0..1. */
    suspend fun upload(key: String, uploadPlan: UploadPlan, encrypted: Boolean, onProgress: (Float) -> Unit): TransferRecord =
        uploadWithPreparedTickets(key, uploadPlan, encrypted) { sent, total ->
            if (total > 0L) onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
        }

    /**
     * The two counters are read one after another, so a sum can mix values from different moments,
     * but each term stays within its clamped range.
     */
    private fun dispatchProgress(
        onProgress: (sent: Long, total: Long) -> Unit,
        primaryProgress: AtomicLong,
        derivedProgress: AtomicLong,
        totalSize: Long,
    ) {
        val sent = primaryProgress.get() + derivedProgress.get()
        onProgress(sent, totalSize)
    }
}

/** One plan file through [UploadBase.upload] (the gateway's own ticket and upload). */
private suspend fun UploadBase.upload(
    key: String,
    type: LDTransferTaskType,
    request: TransferRequest,
    onProgress: (sent: Long, total: Long) -> Unit,
): UploadTicketSource = upload(key, type, UploadTask(request.file, request.contentType, request.fileName, encrypted = request.encrypted), onProgress)
