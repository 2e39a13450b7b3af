package com.talrorel.core.impl.conversation

import imsdk.client.core.impl.store.db.room.entity.ConversationEntity

/** The conversation services' name for the stored scene (0 = single chat). */
internal val ConversationEntity.chatType: Int get() = scene
