/*
 * Handles add-friend results for an IM chat session. When a result matches the uuid the session is
 * waiting on, the handler checks the returned session id. It then either sends an add-friend
 * request for that uuid, or shows an error and clears the session. The session holds the pending
 * uuid and message, the session id and the request sequence. The chat model's addFriendSeq counter
 * numbers each attempt, and ImAddFriendCallback receives that number with the outcome.
 */
package app.mine.badge.display;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.ui.mine.model.ImChatModel;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import org.json.JSONObject;

import kotlin.text.StringsKt;

import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;
import app.mine.badge.callback.ImAddFriendCallback;
import app.util.format.StringFormat;

public final class AddFriendObserver implements Observer {
    @Override
    public final void onChanged(Object data) {
        ImChatSession session = this.session;
        ImChatModel.AddFriendResult result = (ImChatModel.AddFriendResult) data;
        String pendingUuid = session.pendingUuid;
        // Results for another user, or results that arrive when no uuid is pending, are ignored
        // and leave the session untouched.
        if (pendingUuid != null && result != null && pendingUuid.equals(result.imUserId)) {
            BaseRes<String> res = result.result;
            String pendingMessage = session.pendingMessage;
            String value;
            if (res == null) {
                value = null;
            } else {
                value = res.getData();
            }
            String sessionId;
            if (value == null) {
                sessionId = null;
            } else {
                sessionId = StringsKt.trim(value).toString();
            }
            // Null data ends up as an empty string, so the checks below have no null case.
            if (sessionId == null) {
                sessionId = "";
            }
            // Ids with a "d:" or "g:" prefix are not usable as a chat session
            if (sessionId.length() == 0 || StringsKt.startsWith(sessionId, "d:", true) || StringsKt.startsWith(sessionId, "g:", true)) {
                // The prefix test ignores case, so an empty id or one like "G:12" is treated as
                // missing, which leads to the failure branch.
                sessionId = null;
            }
            // Success needs both code 200 and a usable id. Any other case shows the server message
            // if it has text, or otherwise a fixed fallback, and clears the pending state.
            if (res != null && res.getCode() == 200 && !ImChatSession.isBlank(sessionId)) {
                session.sessionId = sessionId;
                session.pendingMessage = pendingMessage;
                ImChatModel model = session.chatModel;
                String uuid = result.imUserId;
                // The counter is raised before anything is sent, so each attempt gets its own
                // number, including the local error path.
                long seq = model.addFriendSeq + 1L;
                model.addFriendSeq = seq;
                String toUuid = ImChatModel.trimOrEmpty(uuid);
                String message = ImChatModel.trimOrEmpty(pendingMessage);
                // An empty target is answered locally. The same error response goes to
                // addFriendResult and, with the sequence, to the response stream, and no request
                // is sent.
                if (ImChatModel.isEmptyString(toUuid)) {
                    BaseRes<Object> errorRes = model.buildErrorResponse("to_uuid is empty");
                    if (model.addFriendResult == null) {
                        model.addFriendResult = new MutableLiveData<>();
                    }
                    model.addFriendResult.setValue(errorRes);
                    model.getAddFriendResponses().setValue(new ImChatModel.AddFriendResponse(seq, toUuid, ImChatModel.checkStringResponse(errorRes)));
                } else {
                    RequestParams params = RequestParams.newParams();
                    params.put("to_uuid", toUuid);
                    if (!ImChatModel.isEmptyString(message)) {
                        params.put("message", message);
                    }
                    String url = StringFormat.appendTextAndString(ApiEnvironment.Holder.INSTANCE.baseUrl, new StringBuilder(), "/api/chat/addfriend");
                    // The body is the static RequestParams.jsonBody, not the params object. The
                    // same json is also combined with the url and "_" to build the cache key.
                    JSONObject json = RequestParams.jsonBody;
                    ResponseCallback<BaseRes<Object>> callback = new ImAddFriendCallback(model, "imAddFriend", seq, toUuid);
                    PostRequest request = (PostRequest) new PostRequest<>(url).tag(callback.getTag());
                    ((PostRequest) ((PostRequest) ((PostRequest) StringFormat.cacheKeyFromJson(json, StringFormat.newBuilderTwo(url, "_"), request))
                            .upJson(json)).cacheMode(CacheMode.NO_CACHE)).execute(callback);
                }
                // Set on both the local error path and the network path.
                session.requestSeq = seq;
            } else {
                ToastUtils.getInstance()
                        .showWeak(res != null && !ImChatSession.isBlank(res.getMsg()) ? res.getMsg() : "IM会话不可用");
                session.pendingUuid = null;
                session.pendingMessage = null;
                session.sessionId = null;
                // Resetting to -1 together with the cleared fields leaves the session with no
                // request recorded.
                session.requestSeq = -1L;
            }
        }
    }
    public final ImChatSession session;

    public AddFriendObserver(ImChatSession p) {
        this.session = p;
    }
}
