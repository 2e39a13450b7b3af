package app.mine.badge.display;

import androidx.lifecycle.LifecycleOwner;

import com.miveza.mh.ui.mine.model.ImChatModel;

/** The chat screen's send state: one send check at a time, then the send itself. */
public final class SendCoordinator {
    /** Shows a hint to the user. */
    public interface Messenger {
        void showMessage(String message);
    }

    /** Sends a checked message to the session. */
    public interface Sender {
        void send(String sessionId, String text);
    }

    public final ImChatModel model;
    public final LifecycleOwner owner;
    public final Messenger messenger;
    public final Sender sender;
    public long pendingSeq;
    public boolean observing;
    public String sessionId;
    public String text;

    public SendCoordinator(ImChatModel model, LifecycleOwner owner, Messenger messenger, Sender sender) {
        this.model = model;
        this.owner = owner;
        this.messenger = messenger;
        this.sender = sender;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
