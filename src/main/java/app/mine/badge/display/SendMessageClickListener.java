/*
 * Handles the send button on the IM chat screen. It reads the typed text and the activity's
 * session id, checks both, and starts a send-check request whose outcome reaches the chat model's
 * live data. The activity's send coordinator holds the shared state: the sequence of the send in
 * flight, whether its result observer is registered, and the session id and text being sent. The
 * model's sendRequestId counter numbers each send. The coordinator stores that number in
 * pendingSeq, and any value above zero blocks further sends.
 */
package app.mine.badge.display;

import android.text.Editable;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.http.BaseRes;
import com.miveza.mh.databinding.ActivityImChatBinding;
import com.miveza.mh.ui.mine.activity.ImChatActivity;
import com.miveza.mh.ui.mine.model.ImChatModel;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import org.json.JSONObject;

import kotlin.text.StringsKt;

import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;
import app.mine.badge.callback.ImSendCheckCallback;
import app.util.format.StringFormat;

public final class SendMessageClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        ImChatActivity activity = this.activity;
        Editable text = ((ActivityImChatBinding) activity.binding).editMessage.getText();
        String sessionId = null;
        String input;
        if (text == null) {
            input = null;
        } else {
            input = text.toString();
        }
        // Starts empty, so a null session id on the activity ends in the unusable case.
        String rawSessionId = "";
        if (input == null) {
            input = "";
        }
        SendCoordinator coordinator = activity.sendCoordinator;
        String activitySessionId = activity.sessionId;
        String trimmedSessionId;
        if (activitySessionId == null) {
            trimmedSessionId = null;
        } else {
            trimmedSessionId = StringsKt.trim(activitySessionId).toString();
        }
        if (trimmedSessionId != null) {
            rawSessionId = trimmedSessionId;
        }
        // Ids with a "d:" or "g:" prefix are not usable as a chat session
        if (rawSessionId.length() != 0 && !StringsKt.startsWith(rawSessionId, "d:", true) && !StringsKt.startsWith(rawSessionId, "g:", true)) {
            // The prefix test ignores case, so "D:" and "G:" ids are rejected as well.
            sessionId = rawSessionId;
        }
        String content = input.trim();
        // The checks run in order: session, then content, then a send in flight. Each failure only
        // shows a message and leaves the typed text in place.
        if (SendCoordinator.isBlank(sessionId)) {
            coordinator.messenger.showMessage("会话不可用");
        } else if (SendCoordinator.isBlank(content)) {
            coordinator.messenger.showMessage("请输入消息内容");
        } else if (coordinator.pendingSeq > 0L) {
            coordinator.messenger.showMessage("消息发送中，请稍后");
        } else {
            // The result observer is registered once, on the first send that passes the checks,
            // against the coordinator's lifecycle owner. The flag stops later clicks from adding
            // duplicate observers.
            if (!coordinator.observing) {
                coordinator.observing = true;
                coordinator.model.getSendLiveData().observe(coordinator.owner, new SendResultObserver(coordinator));
            }
            coordinator.sessionId = sessionId;
            coordinator.text = content;
            ImChatModel model = coordinator.model;
            long seq = model.sendRequestId + 1L;
            model.sendRequestId = seq;
            String txt = ImChatModel.trimOrEmpty(content);
            // If the trimmed text is empty, the error response goes to the check, send and
            // sequenced send streams with the same number, and no request is sent.
            if (ImChatModel.isEmptyString(txt)) {
                BaseRes<Object> res = model.buildErrorResponse("txt is empty");
                BaseRes<String> stringRes = ImChatModel.checkStringResponse(res);
                if (model.sendCheckResult == null) {
                    model.sendCheckResult = new MutableLiveData<>();
                }
                model.sendCheckResult.setValue(res);
                if (model.sendResult == null) {
                    model.sendResult = new MutableLiveData<>();
                }
                model.sendResult.setValue(stringRes);
                model.getSendLiveData().setValue(new ImChatModel.SendResult(seq, txt, stringRes));
            } else {
                // The params object is not kept. The request body is the static
                // RequestParams.jsonBody, read on the next line.
                RequestParams.newParams().put("txt", txt);
                JSONObject json = RequestParams.jsonBody;
                String url = StringFormat.appendTextAndString(ApiEnvironment.Holder.INSTANCE.baseUrl, new StringBuilder(), "/api/user/im_send");
                ResponseCallback<BaseRes<Object>> callback = new ImSendCheckCallback(model, "imSendCheck", seq, txt);
                PostRequest request = (PostRequest) new PostRequest<>(url).tag(callback.getTag());
                ((PostRequest) ((PostRequest) ((PostRequest) StringFormat.cacheKeyFromJson(json, StringFormat.newBuilderTwo(url, "_"), request))
                        .upJson(json)).cacheMode(CacheMode.NO_CACHE)).execute(callback);
            }
            // Set on both branches, so the local error path also marks a send as pending.
            coordinator.pendingSeq = seq;
        }
    }
    public final ImChatActivity activity;

    public SendMessageClickListener(ImChatActivity p) {
        this.activity = p;
    }
}
