package com.talrorel.core.impl.storage.message.provider

import app.net.NetworkApi
import app.sdk.common.api.config.SdkConfig
import com.talrorel.core.impl.contact.LDContactRepository
import com.talrorel.core.impl.storage.chat.LDChatRepository
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/** The bundle's repositories; chat and contacts share the bundle's conversation repository. */
internal fun createConversationRepository(database: LDMessageDatabase): LDConversationRepository =
    LDConversationRepository(database)

internal fun createChatRepository(
    db: LDMessageDatabase,
    networkManager: NetworkApi,
    contactManager: SdkConfig,
    owner: LDMessageStorageBundle
): LDChatRepository = LDChatRepository(db, networkManager, contactManager, owner.conversationRepository)

internal fun createContactRepository(
    db: LDMessageDatabase,
    networkManager: NetworkApi,
    owner: LDMessageStorageBundle
): LDContactRepository = LDContactRepository(db, networkManager, owner.conversationRepository)
