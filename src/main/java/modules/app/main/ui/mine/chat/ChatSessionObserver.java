/*
 * Reacts to an add-friend answer for one ImChatSession. It accepts only the answer whose seq
 * matches the session's pending request. It then either opens ImChatActivity with the session id,
 * pending uuid and target name, or shows a toast, and in both cases clears the pending state.
 */
package modules.app.main.ui.mine.chat;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Observer;

import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.ui.mine.activity.ImChatActivity;
import com.miveza.mh.ui.mine.model.ImChatModel;

import app.mine.badge.display.ImChatSession;

/** The session's add-friend answer: opens the chat with the resolved IM user, or shows why not. */
public final class ChatSessionObserver implements Observer<ImChatModel.AddFriendResponse> {
    private final ImChatSession session;

    public ChatSessionObserver(ImChatSession session) {
        this.session = session;
    }

    @Override
    public void onChanged(ImChatModel.AddFriendResponse response) {
        // An answer for another or older request is ignored, so only the latest request drives
        // navigation.
        if (response == null || response.seq != session.requestSeq) {
            return;
        }
        // Reset at once so that a second delivery of this answer no longer matches.
        session.requestSeq = -1L;
        // Success also needs a non-blank session id; a 200 without one goes to the toast.
        if (response.result.getCode() == 200 && !ImChatSession.isBlank(session.sessionId)) {
            // The cast assumes the session's owner is an Activity.
            Activity activity = (Activity) session.owner;
            activity.startActivity(new Intent(activity, ImChatActivity.class)
                    .putExtra(ImChatActivity.EXTRA_SESSION_ID, session.sessionId)
                    .putExtra(ImChatActivity.EXTRA_UUID, session.pendingUuid)
                    .putExtra(ImChatActivity.EXTRA_TITLE, session.targetName));
        } else {
            // A blank server message falls back to a fixed text.
            ToastUtils.getInstance().showWeak(ImChatSession.isBlank(response.result.getMsg()) ? "IM会话不可用" : response.result.getMsg());
        }
        // Cleared on both paths so the next request starts empty.
        session.pendingUuid = null;
        session.pendingMessage = null;
    }
}
