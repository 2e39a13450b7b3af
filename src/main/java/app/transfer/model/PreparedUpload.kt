/*
 * Pairs an upload request with an optional temporary file; toString prints both.
 */
package app.transfer.model

import java.io.File

data class PreparedUpload(
    val request: UploadRequest,
    val temporaryFile: File?
) {
    override fun toString(): String =
        "LDPreparedProviderUploadRequest(request=$request, temporaryFile=$temporaryFile)"
}
