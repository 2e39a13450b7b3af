/*
 * Friend and blacklist endpoints, each a suspend call that wraps its answer in UploadResult. The
 * imports alias FriendRecord, BlackUserRecord and PendingFriendRecord as FriendItem, BlacklistItem
 * and PendingFriendItem.
 */
package app.net

import app.net.model.friend.BlackUserRecord as BlacklistItem
import app.sdk.base.common.net.model.entity.DisturbParams
import app.sdk.base.common.net.model.entity.FriendArchiveParams
import app.net.model.friend.FriendRecord as FriendItem
import app.net.model.friend.PendingFriendRecord as PendingFriendItem
import app.transfer.upload.result.UploadResult
import com.talrorel.core.common.contact.LDFriendAddScene

interface FriendApi {
    /**
     * Each of the three list calls takes the caller's current time as now.
     */
    suspend fun getFriendList(now: Long): UploadResult<List<FriendItem>>
    suspend fun deleteFriend(friendId: String): UploadResult<Boolean>
    suspend fun getBlackList(now: Long): UploadResult<List<BlacklistItem>>
    suspend fun remarkFriend(friendId: String, remark: String): UploadResult<Boolean>
    suspend fun removeFromBlacklist(blockedUserId: String): UploadResult<Boolean>
    /**
     * Archive and disturb changes go as parameter objects naming the friend and the new flag.
     */
    suspend fun archiveFriend(params: FriendArchiveParams): UploadResult<Boolean>
    suspend fun updateDisturb(params: DisturbParams): UploadResult<Boolean>
    suspend fun confirmFriend(friendId: String): UploadResult<Boolean>
    suspend fun getPendingFriendList(now: Long): UploadResult<List<PendingFriendItem>>
    /**
     * Unlike the other changes, this one yields a String and carries the add scene and a remark.
     */
    suspend fun addFriend(friendId: String, scene: LDFriendAddScene, remark: String): UploadResult<String>
    suspend fun checkBlacklist(blockedUserId: String): UploadResult<Boolean>
    suspend fun rejectFriend(friendId: String): UploadResult<Boolean>
    suspend fun addToBlacklist(blockedUserId: String): UploadResult<Boolean>
}
