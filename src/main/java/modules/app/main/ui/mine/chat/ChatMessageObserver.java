package modules.app.main.ui.mine.chat;

import androidx.lifecycle.Observer;

import com.miveza.mh.ui.mine.model.ImChatModel;

import app.mine.badge.display.ImChatSession;

/** History pages of the session's target: the number of the last message is kept on the session. */
public final class ChatMessageObserver implements Observer<ImChatModel.HistoryResult> {
    private final ImChatSession session;

    public ChatMessageObserver(ImChatSession session) {
        this.session = session;
    }

    @Override
    public void onChanged(ImChatModel.HistoryResult history) {
        if (history != null && history.fromUuid.equals(session.targetId) && history.result.getCode() == 200) {
            session.lastMessageId = history.result.getData().total;
        }
    }
}
