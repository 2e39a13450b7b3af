package com.miveza.mh.support

import com.miveza.mh.event.ImChatEvent
import org.greenrobot.eventbus.EventBus
import shared.sdk.core.api.model.ConversationInfo

/** The IM conversations as the SDK last reported them; a change is posted as [ImChatEvent]. */
object ImConversationStore {
    @Volatile
    var conversations: List<ConversationInfo> = emptyList()
        private set

    fun save(list: List<ConversationInfo>) {
        conversations = list.toList()
        EventBus.getDefault().post(ImChatEvent())
    }
}
