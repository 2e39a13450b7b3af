/*
 * Opens an IM chat with the blogger shown in BloggerHomeActivity. It checks the logged-in user id
 * against the target and points the activity's shared ImChatSession at the target. The first time,
 * it attaches the session and history observers, then asks the server for the target's IM user id
 * by uuid. ImUserIdCallback on the chat model handles the reply. A uuid that ImChatModel counts as
 * empty is reported through imUserIdResult instead, and no request is sent.
 */
package f.k.a.u.listeners;

import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.bean.UserInfo;
import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.SpUtils;
import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.ui.community.BloggerHomeActivity;
import com.miveza.mh.ui.mine.model.ImChatModel;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import modules.app.main.ui.mine.chat.ChatMessageObserver;
import modules.app.main.ui.mine.chat.ChatSessionObserver;
import app.mine.badge.display.ImChatSession;
import modules.app.main.ui.mine.request.ImUserIdCallback;
import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;

import app.util.format.StringFormat;

import org.json.JSONObject;

public final class BloggerHomeChatClickListener implements View.OnClickListener {

    public final BloggerHomeActivity activity;

    public BloggerHomeChatClickListener(BloggerHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BloggerHomeActivity activity = this.activity;
        int uid;
        // Any failure while reading the stored user info falls back to 0, and the check below
        // rejects 0.
        try {
            UserInfo systemUserInfo = SpUtils.getInstance().getUserInfo();
            uid = systemUserInfo != null ? systemUserInfo.getUserId() : 0;
        } catch (Exception e) {
            uid = 0;
        }
        int targetId = activity.targetUserId;
        // A chat needs a logged-in user, a real target and two different people. uid 12 with
        // targetId 12 stops here; uid 12 with targetId 40 goes on with sessionId "40".
        boolean valid = uid > 0 && targetId > 0 && uid != targetId;
        if (!valid) {
            return;
        }
        ImChatSession imSession = activity.imSession;
        UserInfo targetInfo = activity.targetUserInfo;
        String targetName = targetInfo == null ? null : targetInfo.getNickName();
        String sessionId = targetId > 0 ? String.valueOf(targetId) : null;
        if (sessionId == null) {
            ToastUtils.getInstance().showWeak("IM会话不可用");
            return;
        }
        // Already chatting with this user: nothing to reopen
        String currentId = imSession.targetId;
        if (currentId != null && currentId.equals(sessionId)) {
            return;
        }
        // Resetting lastMessageId to -1 before switching targets keeps the new chat from starting
        // with the previous chat's last message id.
        imSession.lastMessageId = -1L;
        imSession.targetId = sessionId;
        imSession.targetName = targetName;
        // The observing flag attaches the observers once per session object. Without it, each
        // switch to a new target would add another pair of observers to the same LiveData. They
        // are bound to imSession.owner, so they stop with that lifecycle.
        if (!imSession.observing) {
            imSession.observing = true;
            ImChatModel chatModel = imSession.chatModel;
            // sessionData is created lazily, so it must exist before observe is called on it.
            if (chatModel.sessionData == null) {
                chatModel.sessionData = new MutableLiveData<>();
            }
            chatModel.sessionData.observe(imSession.owner, new ChatSessionObserver(imSession));
            imSession.chatModel.getHistoryLiveData().observe(imSession.owner, new ChatMessageObserver(imSession));
        }
        ImChatModel chatModel = imSession.chatModel;
        String uuid = ImChatModel.buildUuid(sessionId);
        if (ImChatModel.isEmptyString(uuid)) {
            // The error goes into imUserIdResult, so observers of that LiveData see the failure
            // without any network call.
            if (chatModel.imUserIdResult == null) {
                chatModel.imUserIdResult = new MutableLiveData<>();
            }
            chatModel.imUserIdResult.setValue(ImChatModel.checkStringResponse(chatModel.buildErrorResponse("uuid is empty")));
            return;
        }
        // The uuid is stored before sending, so the session knows which uuid the pending request
        // is for.
        imSession.pendingUuid = uuid;
        // The body sent is whatever RequestParams.jsonBody holds after this put.
        RequestParams.newParams().put("uuid", uuid);
        JSONObject jsonBody = RequestParams.jsonBody;
        String url = StringFormat.appendCallName(ApiEnvironment.Holder.INSTANCE, new StringBuilder(), "/api/user/getimuserid");
        ResponseCallback<BaseRes<Object>> callback = new ImUserIdCallback(chatModel, "imUserId", uuid);
        PostRequest request = (PostRequest) new PostRequest<>(url).tag(callback.getTag());
        ((PostRequest) ((PostRequest) ((PostRequest) StringFormat.cacheKeyFromJson(jsonBody, StringFormat.newBuilderTwo(url, "_"), request))
                .upJson(jsonBody)).cacheMode(CacheMode.NO_CACHE)).execute(callback);
    }
}
