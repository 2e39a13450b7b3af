/*
 * Declares the friend-relation store: suspend lookups and writes, plus Flow streams of all
 * friends, one friend and blocked friends as FriendRecord, which toFriendContext turns into the
 * public friend context. The per-field updates are keyed by friend id, return Int and, except
 * updateServerCreatedAt, take a localUpdatedAt stamp.
 */
package app.friend.data.dao

import app.client.data.local.store.friend.db.entity.ContactRelation
import app.client.data.local.store.friend.model.FriendRecord
import kotlinx.coroutines.flow.Flow

/** Room DAO over ld_friend_relation (joined with ld_user_profile for FriendRecord); FriendRelationDaoImpl implements it. */
interface ContactStore {
    suspend fun insertRelations(list: List<ContactRelation>): Unit
    suspend fun getRelation(friendId: String): ContactRelation?
    suspend fun getMaxBlockedCreatedAt(): Long
    suspend fun getRelations(friendIds: List<String>): List<ContactRelation>
    fun observeFriends(): Flow<List<FriendRecord>>
    suspend fun deleteRelation(friendId: String): Int
    fun observeFriend(friendId: String): Flow<FriendRecord?>
    suspend fun getBlockedRelations(): List<ContactRelation>
    /**
     * Returns the same FriendRecord shape as observeFriend, once instead of as a stream.
     */
    suspend fun getFriend(friendId: String): FriendRecord?
    suspend fun getFriends(): List<FriendRecord>
    fun observeBlockedFriends(): Flow<List<FriendRecord>>
    suspend fun getMaxServerUpdatedAt(): Long
    suspend fun getDisturbFriendIds(): List<String>
    suspend fun updateStatus(friendId: String, status: Int, isDeleted: Boolean, localUpdatedAt: Long): Int
    suspend fun insertRelation(contactRelation: ContactRelation): Unit
    /**
     * The batch form of updateDisturbStatus: one disturbStatus and one stamp for every listed
     * friend id.
     */
    suspend fun updateDisturbStatuses(friendIds: List<String>, disturbStatus: Int, localUpdatedAt: Long): Int
    suspend fun updateServerCreatedAt(friendId: String, serverCreatedAt: Long): Int
    suspend fun updateDisturbStatus(friendId: String, disturbStatus: Int, localUpdatedAt: Long): Int
    suspend fun updateBlocked(friendId: String, isBlocked: Boolean, localUpdatedAt: Long): Int
    suspend fun updateRemark(friendId: String, remark: String?, localUpdatedAt: Long): Int
}
