/*
 * Stateless helpers for the transfer code: log-line builders that forward to buildLogMessage, SDK
 * exception factories sharing one detail format, read-only flow views, scope and job factories, a
 * Result check and upload category selection. Many public methods are aliases of a single
 * implementation, so a change there reaches every alias.
 */
package app.transfer.model

import app.log.buildLogMessage
import com.talrorel.core.impl.transfer.LDTransferTaskType
import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext

/**
 * Shared helpers: log lines (all through app.log.buildLogMessage), SDK exceptions, flows and scopes.
 */
object CoroutineUtils {
    /**
     * This and the next six builders pass context, step and fields unchanged to buildLogMessage,
     * so for equal arguments they all return the same string.
     */
    fun initFlowMessage(context: String, step: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, step, *fields)

    fun formatEvent(context: String, step: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, step, *fields)

    fun formatLog(context: String, step: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, step, *fields)

    fun logMessage(context: String, step: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, step, *fields)

    fun kv(context: String, step: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, step, *fields)

    fun formatStateEvent(context: String, step: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, step, *fields)

    fun buildStateLog(event: String, action: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(event, action, *fields)

    /** A block of fields without a step: "[CONTEXT] k=v". */
    fun formatBlock(context: String, vararg fields: Pair<String, Any?>): String =
        buildLogMessage(context, "", *fields).replace("] ", "]")

    /** "ClassName: message" of a throwable. */
    fun describeError(error: Throwable): String = "${error.javaClass.simpleName}: ${error.message.orEmpty()}"

    /**
     * Same as describeError: an IOException with message "disk full" gives "IOException: disk
     * full", and a null message leaves "IOException: " with nothing after the colon.
     */
    fun errorText(error: Throwable): String = describeError(error)

    /** The throwable's message, or its class name when it has none. */
    fun errorMessage(error: Throwable): String = error.message ?: error.javaClass.simpleName

    /**
     * Same as errorMessage, which keeps a non-null message as is, even an empty one, and falls
     * back to the class name only when the message is null.
     */
    fun throwableMessage(error: Throwable): String = errorMessage(error)

    /** The SDK exception for [code], raised by [source], with an optional detail [message]. */
    fun sdkError(code: LDSdkError, source: String, message: String? = null): LDSdkException =
        LDSdkException(code, detail = joinDetail(source, message))

    /**
     * This and the two factories after it are aliases of sdkError; their second argument is the
     * detail's source, the third its optional message.
     */
    fun sdkException(sdkError: LDSdkError, module: String, message: String? = null): LDSdkException =
        sdkError(sdkError, module, message)

    fun createSdkException(errorCode: LDSdkError, source: String, details: String? = null): LDSdkException =
        sdkError(errorCode, source, details)

    fun buildSdkException(error: LDSdkError, phase: String, summary: String? = null): LDSdkException =
        sdkError(error, phase, summary)

    /**
     * A null, empty or whitespace-only message leaves just the source: ("upload", null) gives
     * "upload", ("upload", "timeout") gives "upload: timeout".
     */
    private fun joinDetail(source: String, message: String?): String =
        if (message.isNullOrBlank()) source else "$source: $message"

    fun <T> asStateFlow(flow: MutableStateFlow<T>): StateFlow<T> = flow.asStateFlow()

    fun <T> asSharedFlow(flow: MutableSharedFlow<T>): SharedFlow<T> = flow.asSharedFlow()

    /**
     * CoroutineScope adds a Job when the context has none, so the scope can later be cancelled as
     * a whole.
     */
    fun createScope(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    /**
     * Under a supervisor job, one child's failure does not cancel its siblings or the job itself.
     */
    fun createSupervisorJob(): CompletableJob = SupervisorJob()

    /**
     * Calls the standard library version, which places null before any non-null value and
     * otherwise uses compareTo.
     */
    fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)

    /** Throws the failure a kotlin.Result carries; any other value passes. */
    fun checkResult(result: Any?) {
        (result as? Result<*>)?.getOrThrow()
    }

    /** The ticket's upload category: images and videos by task type or MIME type, file attachments as files. */
    fun resolveFileType(type: LDTransferTaskType, mimeType: String?): LDUploadFileType {
        // A null MIME type becomes an empty string that matches no prefix below and so ends at
        // FILE; lowercasing lets "Image/PNG" match "image/".
        val mime = mimeType.orEmpty().lowercase()
        return when {
            // Task type is checked before MIME type: an UploadImage task is IMAGE even with a
            // video MIME type, and only other task types reach the prefixes, e.g. "audio/mpeg"
            // gives AUDIO.
            type == LDTransferTaskType.UploadImage -> LDUploadFileType.IMAGE
            type == LDTransferTaskType.UploadVideo -> LDUploadFileType.VIDEO
            type == LDTransferTaskType.SendFile || type == LDTransferTaskType.DownloadFile -> LDUploadFileType.FILE
            mime.startsWith("image/") -> LDUploadFileType.IMAGE
            mime.startsWith("video/") -> LDUploadFileType.VIDEO
            mime.startsWith("audio/") -> LDUploadFileType.AUDIO
            else -> LDUploadFileType.FILE
        }
    }

    /** The provider result for an object stored as [descriptor]. */
    fun buildUploadResult(
        descriptor: UploadObjectDescriptor,
        mimeType: String?,
        size: Long?,
        eTag: String?,
        version: String?,
    ): LDUploadProviderResult = LDUploadProviderResult(
        providerType = descriptor.providerType,
        bucket = descriptor.bucket,
        baseUrl = descriptor.fullUrl.removeSuffix(descriptor.objectKey).trimEnd('/').ifBlank { null },
        objectKey = descriptor.objectKey,
        fileName = descriptor.fileName,
        fullUrl = descriptor.fullUrl,
        mimeType = mimeType,
        sizeBytes = size,
        eTag = eTag,
        versionId = version,
    )

    /** The value, or IllegalStateException naming the missing field when it is null or blank. */
    fun requireField(value: String?, name: String): String =
        value?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("$name is required")
}
