/*
 * Groups the message storage stores and repositories in one object, built from a database, the
 * owner user ID, a network API and an SDK config. The command and notification stores are built
 * when the bundle is constructed. The other members are built on first access with
 * LazyThreadSafetyMode.NONE, which gives no synchronization, so first access should happen on one
 * thread. The chat and contact repository factories receive the bundle itself.
 */
package com.talrorel.core.impl.storage.message.provider

import app.sdk.common.api.config.SdkConfig
import app.net.NetworkApi
import com.talrorel.core.impl.contact.store.LDNotificationStore
import com.talrorel.core.impl.contact.LDUserProfileRepository
import com.talrorel.core.impl.storage.chat.LDChatRepository
import com.talrorel.core.impl.storage.chat.LDCommandStore
import com.talrorel.core.impl.storage.chat.LDMessageStateStore
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/**
 * 提供 SDK 内部统一的消息持久化依赖。
 *
 * 本类把会话、聊天、状态、命令、通知、联系人与用户资料等存储集中在一个对象里。
 *
 * @param db Room 数据库实例。
 * @param ownerUserId 当前本地用户 ID。
 * @param networkManager 网络请求入口。
 * @param contactManager 联系人管理入口。
 */
internal class LDMessageStorageBundle(
    db: LDMessageDatabase,
    ownerUserId: String,
    networkManager: NetworkApi,
    contactManager: SdkConfig,
) {
    // 会话仓库。
    val conversationRepository: LDConversationRepository by lazy(LazyThreadSafetyMode.NONE) {
        createConversationRepository(
            database = db,
        )
    }

    // 聊天仓库。
    val chatRepository: LDChatRepository by lazy(LazyThreadSafetyMode.NONE) {
        // Passes the bundle as owner, so the repository can reach the bundle's other stores after
        // construction.
        createChatRepository(
            db,
            networkManager = networkManager,
            contactManager = contactManager,
            owner = this,
        )
    }

    // 状态存储：依赖聊天仓库。
    val stateStore: LDMessageStateStore by lazy(LazyThreadSafetyMode.NONE) {
        // The first read of this property also forces chatRepository to be created before the
        // state store.
        LDMessageStateStore(db, chatRepository)
    }

    // 命令存储。
    val commandStore: LDCommandStore = LDCommandStore(db)

    // 通知存储。
    val notificationStore: LDNotificationStore = LDNotificationStore(db)

    /**
     * The type is inferred from the factory, which receives the database, the network API and this
     * bundle.
     */
    val contactRepository by lazy(LazyThreadSafetyMode.NONE) {
        createContactRepository(db, networkManager, this)
    }
    val userProfileRepository by lazy(LazyThreadSafetyMode.NONE) {
        // Bound to the ownerUserId captured when the bundle was constructed.
        LDUserProfileRepository(db, ownerUserId)
    }
}
