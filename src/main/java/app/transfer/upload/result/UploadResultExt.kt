package app.transfer.upload.result

/** Success keeps its value; a failure becomes its LDSdkException. */
fun <T> UploadResult<T>.toResult(): Result<T> = when (this) {
    is UploadResult.Success -> Result.success(value)
    is UploadResult.Failure -> Result.failure(failure.toException())
}
