package com.miveza.mh

import app.bootstrap.BootstrapDelegate
import app.chat.listener.ChatMessageListener
import com.androidx.lv.base.BaseApplication
import com.miveza.mh.im.ImConversationReadBridge
import com.miveza.mh.im.ImSdkManager
import com.talrorel.core.common.chat.model.LDSendStatus
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The app's Application: declared in the manifest, it sets up what the app's parts need at start. */
class App : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        // Starts the IM SDK and, when an app user is signed in, logs it in through the business API.
        ImSdkManager.start(this)
        runCatching { BootstrapDelegate.config.addListener(ConversationRefresh) }
    }

    /** Messages that arrive, are sent, are revoked or go change the IM conversations: the store refreshes from the SDK (ImChatEvent). */
    private object ConversationRefresh : ChatMessageListener {
        private val scope = MainScope()

        override fun messagesReceived(conversationId: String, messageIds: List<String>) = refresh()

        override fun messageSendStateChanged(conversationId: String, messageId: String, state: LDSendStatus) = refresh()

        override fun messagesDeleted(conversationId: String, messageIds: List<String>) = refresh()

        override fun messageRevoked(conversationId: String, messageId: String) = refresh()

        private fun refresh() {
            scope.launch { ImConversationReadBridge.refreshConversationState() }
        }
    }
}
