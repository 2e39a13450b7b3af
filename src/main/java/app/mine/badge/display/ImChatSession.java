package app.mine.badge.display;

import androidx.lifecycle.LifecycleOwner;

import com.miveza.mh.ui.mine.model.ImChatModel;

/** The chat being opened from a blogger's page: its target, the uuid being resolved and the add-friend request. */
public final class ImChatSession {
    public final ImChatModel chatModel;
    public final LifecycleOwner owner;
    public String targetId;
    public String targetName;
    public long lastMessageId = -1L;
    public boolean observing;
    public String pendingUuid;
    public String pendingMessage;
    public String sessionId;
    public long requestSeq = -1L;

    public ImChatSession(ImChatModel chatModel, LifecycleOwner owner) {
        this.chatModel = chatModel;
        this.owner = owner;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
