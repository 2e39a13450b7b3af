package app.friend.data.dao

import sdk.im.client.core.storage.db.contact.entity.ContactProfile

/** Room DAO over ld_user_profile; UserProfileDao_Impl implements it. */
interface UserProfileDao {
    suspend fun getById(userId: String): ContactProfile?
    suspend fun getByIds(userIds: List<String>): List<ContactProfile>
    suspend fun upsert(profile: ContactProfile)
    suspend fun upsertAll(profiles: List<ContactProfile>)
}
