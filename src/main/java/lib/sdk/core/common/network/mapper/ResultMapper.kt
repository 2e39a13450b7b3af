package lib.sdk.core.common.network.mapper

import app.transfer.upload.result.UploadResult

/** Maps the data of a successful HTTP result; a failure passes through unchanged. */
object ResultMapper {
    /** The envelope may carry no data (null), so [transform] sees a nullable value. */
    @Suppress("UNCHECKED_CAST")
    fun <T, R> map(result: UploadResult<T?>, transform: (T?) -> R?): UploadResult<R> = when (result) {
        is UploadResult.Failure -> result
        is UploadResult.Success -> UploadResult.Success(transform(result.value) as R)
    }

    fun toUnit(result: UploadResult<*>): UploadResult<Unit> = when (result) {
        is UploadResult.Failure -> result
        is UploadResult.Success -> UploadResult.Success(Unit)
    }
}
