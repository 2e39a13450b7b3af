/*
 * Public chat entry point; updating attachment local URIs yields a failed Result carrying UNKNOWN
 * unless an implementation overrides the default.
 */
package com.talrorel.core.common.chat.contract

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException

/**
 * 对外聊天能力入口。
 */
interface ILDChatManager {

    suspend fun updateAttachmentLocalUri(): Result<Unit> {
        return Result.failure(
            LDSdkException(LDSdkError.UNKNOWN, "updateAttachmentLocalUri is not implemented by this chat manager"),
        )
    }

}
