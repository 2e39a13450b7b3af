/*
 * Chat endpoints whose suspend calls wrap their data in UploadResult; deleteMessages names a
 * conversation and the ids to remove.
 */
package app.net

import app.net.model.chat.UploadRecord
import app.transfer.upload.result.UploadResult

interface ChatApi {
    suspend fun getInbox(): UploadResult<List<UploadRecord>>
    suspend fun getUndeliveredMessages(): UploadResult<List<UploadRecord>>
    suspend fun updateDeliveryState(): UploadResult<Void>
    suspend fun updateReadState(): UploadResult<Void>
    suspend fun deleteMessages(convId: String, messageIds: List<String>): UploadResult<Boolean>
}
