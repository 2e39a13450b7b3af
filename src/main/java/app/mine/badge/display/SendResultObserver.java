package app.mine.badge.display;

import androidx.lifecycle.Observer;

import com.miveza.mh.ui.mine.model.ImChatModel;

/** The send check's answer: an allowed message goes on to the session, a refused one shows the reason. */
public final class SendResultObserver implements Observer<ImChatModel.SendResult> {
    private final SendCoordinator coordinator;

    public SendResultObserver(SendCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public void onChanged(ImChatModel.SendResult result) {
        if (result == null || result.requestId != coordinator.pendingSeq) {
            return;
        }
        coordinator.pendingSeq = 0L;
        if (result.result.getCode() == 200) {
            coordinator.sender.send(coordinator.sessionId, coordinator.text);
        } else {
            coordinator.messenger.showMessage(SendCoordinator.isBlank(result.result.getMsg()) ? "消息发送失败" : result.result.getMsg());
        }
    }
}
