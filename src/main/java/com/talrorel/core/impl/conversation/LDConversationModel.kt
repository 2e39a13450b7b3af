package com.talrorel.core.impl.conversation

/** The SDK-internal name of the public conversation model. */
typealias LDConversationModel = shared.sdk.core.api.model.ConversationModel
