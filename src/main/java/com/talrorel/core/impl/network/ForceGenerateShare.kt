/*
 * Holds a ShareHolder reference and offers one suspend entry point whose declared result is an
 * upload result of any payload type.
 */
package com.talrorel.core.impl.network

import app.transfer.upload.result.UploadResult

class ForceGenerateShare(private val outer: ShareHolder) {
    suspend fun forceGenerateShare(): UploadResult<*> {
        // 调用即抛出 NullPointerException
        throw NullPointerException()
    }
}
