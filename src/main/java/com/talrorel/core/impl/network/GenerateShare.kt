/*
 * Wraps a ShareHolder and exposes one suspend call typed to return an upload result of any
 * payload.
 */
package com.talrorel.core.impl.network

import app.transfer.upload.result.UploadResult

class GenerateShare(private val outer: ShareHolder) {
    suspend fun generateShare(): UploadResult<*> {
        // 调用即抛出 NullPointerException
        throw NullPointerException()
    }
}
