/*
 * Sends two JSON POST calls to the business API, one to look a user up by IM id and one to page
 * chat history, and publishes each outcome on LiveData. Each call bumps its own counter,
 * businessRequestId or historyRequestId, captures the new value in its callback and stamps it on
 * the typed result, so an observer can drop replies that belong to an earlier call by comparing
 * ids. Blank or out-of-range input never reaches the network: a 400 result is set on the same
 * LiveData at once. Raw replies pass through the check helpers, which turn them into typed BaseRes
 * values that carry 200 only when the payload parses. onCleared cancels in-flight calls by their
 * tag names.
 */
package com.miveza.mh.ui.mine.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.androidx.lv.base.http.BaseRes;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import modules.base.lib.core.http.ApiEnvironment;
import core.base.common.net.http.RequestCanceller;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;

import core.im.chat.data.BusinessUserHelper;
import core.im.chat.data.ImCache;
import core.im.chat.data.ImHistoryUtils;

import app.util.format.StringFormat;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps two LiveData per call kind: one holds the raw BaseRes reply and the other a typed wrapper
 * that adds the request id and the inputs. Every LiveData field starts null and is created on
 * first use.
 */
public class ImChatModel extends ViewModel {
    public MutableLiveData<BaseRes<String>> imUserIdResult;
    public MutableLiveData<ImUserResult> imUserLiveData;
    public long imUserRequestId;

    /**
     * Raw reply of the user lookup; unlike the other LiveData it has no getter and is created
     * inline wherever it is set.
     */
    public MutableLiveData<BaseRes<Object>> userResult;
    public MutableLiveData<BaseRes<Object>> businessUserResult;
    public MutableLiveData<BusinessUserResult> businessUserLiveData;
    /**
     * Id of the latest queryUserByImId call; it starts at 0, so the first call returns 1.
     */
    public long businessRequestId;

    public MutableLiveData<BaseRes<Object>> addFriendResult;
    public MutableLiveData<AddFriendResult> addFriendLiveData;
    public MutableLiveData<AddFriendResponse> sessionData;
    public long addFriendSeq;

    public MutableLiveData<BaseRes<Object>> historyResult;
    public MutableLiveData<HistoryResult> historyLiveData;
    /**
     * Id of the latest loadChatHistory call, counted the same way as businessRequestId.
     */
    public long historyRequestId;

    public MutableLiveData<BaseRes<Object>> sendCheckResult;
    public MutableLiveData<BaseRes<String>> sendResult;
    public MutableLiveData<SendResult> sendLiveData;
    public long sendRequestId;

    /**
     * 按 im_user_id 查询用户信息。
     *
     * @param imUserId 目标用户的 im_user_id。
     * @return 本次请求的自增请求 id。
     */
    public long queryUserByImId(String imUserId) {
        // 每次查询都生成新的 requestId。
        final long requestId = businessRequestId + 1;
        // Stored before any early return, so even a rejected call supersedes an older one still in
        // flight: with businessRequestId at 4, this call returns 5, and a late reply stamped 4 no
        // longer matches.
        businessRequestId = requestId;
        // Trimming first is what makes "  " count as empty below, since isEmptyString does not
        // trim.
        final String normalizedImUserId = trimOrEmpty(imUserId);
        // im_user_id 为空时不发请求，直接返回错误结果。
        if (isEmptyString(normalizedImUserId)) {
            // setValue runs synchronously on this path, so under LiveData rules the method must be
            // called on the main thread.
            BaseRes<Object> emptyResult = buildErrorResponse("im_user_id is empty");
            if (userResult == null) {
                userResult = new MutableLiveData<>();
            }
            userResult.setValue(emptyResult);
            // The local error goes through checkBusinessUserResponse so the typed result has the
            // same shape as a server failure: code 400, the message and null data.
            getBusinessUserLiveData().setValue(new BusinessUserResult(
                    requestId,
                    normalizedImUserId,
                    checkBusinessUserResponse(emptyResult)
            ));
            return requestId;
        }

        // The same name appears in onCleared, where pending calls are cancelled by it.
        final String callName = "imBusinessUser";
        // 参数以 JSON body 方式提交。
        RequestParams.newParams()
                .put("im_user_id", normalizedImUserId);

        String url = StringFormat.appendTextAndString(ApiEnvironment.Holder.INSTANCE.baseUrl, new StringBuilder(), "/api/user/getuserbyimid");
        final JSONObject jsonParamMap = RequestParams.jsonBody;

        // The callback closes over requestId and normalizedImUserId, so the result it posts names
        // the call that started it even if later calls have since bumped the counter.
        ResponseCallback<BaseRes<Object>> callback = new ResponseCallback<BaseRes<Object>>(callName) {
            @Override
            public void onLvSuccess(BaseRes<Object> response) {
                final BaseRes<BusinessUserHelper.BusinessUser> parsedResult = checkBusinessUserResponse(response);
                // A 200 here means the payload parsed into a user with a non-empty imUserId; any
                // other code skips caching but is still published below.
                if (parsedResult.getCode() == 200) {
                    final BusinessUserHelper.BusinessUser businessUserData = parsedResult.getData();
                    final String cacheKey = ImCache.INSTANCE.keyOf(normalizedImUserId);
                    // keyOf can yield null for this id, and then nothing is cached.
                    if (cacheKey != null && businessUserData != null) {
                        // 缓存规范化后的业务用户信息。
                        BusinessUserHelper.BusinessUser cachedUser = new BusinessUserHelper.BusinessUser(
                                ImCache.normalize(businessUserData.imUserId),
                                ImCache.normalize(businessUserData.userId),
                                ImCache.normalize(businessUserData.nickname));
                        Map<String, BusinessUserHelper.BusinessUser> cache = ImCache.businessUsers;
                        // ImCache.businessUsers is a shared static map, so the put holds its
                        // monitor; other code must lock the same map object for its updates not to
                        // interleave with this one.
                        synchronized (cache) {
                            cache.put(cacheKey, cachedUser);
                        }
                    }
                }
                // The cache is written before the LiveData fire, so an observer that reacts to
                // this result already finds the entry.
                if (userResult == null) {
                    userResult = new MutableLiveData<>();
                }
                userResult.setValue(response);
                getBusinessUserLiveData().setValue(new BusinessUserResult(
                        requestId,
                        normalizedImUserId,
                        parsedResult
                ));
            }
        };

        // Tagged with callback.getTag() so it can be cancelled by tag; NO_CACHE makes OkGo go to
        // the network and neither read nor write its own cache.
        PostRequest<BaseRes<Object>> request = new PostRequest<BaseRes<Object>>(url)
                .tag(callback.getTag());
        ((PostRequest<BaseRes<Object>>) StringFormat.cacheKeyFromJson(jsonParamMap, StringFormat.newBuilderTwo(url, "_"), request))
                .upJson(jsonParamMap)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(callback);

        // Returns at once; the reply arrives later through the callback, carrying this same id.
        return requestId;
    }

    /**
     * 按页拉取聊天历史。
     *
     * @param fromUuid 会话 uuid。
     * @param page 第几页，从 1 开始。
     * @param limit 每页条数。
     * @param endSeq end_seq 参数，为空时不传。
     * @return 本次请求的自增请求 id。
     */
    public long loadChatHistory(String fromUuid, int page, int limit, String endSeq) {
        final long requestId = historyRequestId + 1;
        historyRequestId = requestId;
        final String normalizedFromUuid = trimOrEmpty(fromUuid);
        final String normalizedEndSeq = trimOrEmpty(endSeq);
        // The checks run in order, so a blank from_uuid wins over a bad page: fromUuid "" with
        // page 0 yields "from_uuid is empty".
        if (isEmptyString(normalizedFromUuid)) {
            BaseRes<Object> emptyResult = buildErrorResponse("from_uuid is empty");
            getHistoryResult().setValue(emptyResult);
            getHistoryLiveData().setValue(new HistoryResult(
                    requestId,
                    normalizedFromUuid,
                    page,
                    limit,
                    normalizedEndSeq,
                    checkHistoryResponse(emptyResult)
            ));
            return requestId;
        }
        // Both page and limit must be at least 1; page 0 or limit -1 gives a 400 without any
        // request.
        if (page <= 0 || limit <= 0) {
            BaseRes<Object> emptyResult = buildErrorResponse("page or limit is invalid");
            getHistoryResult().setValue(emptyResult);
            getHistoryLiveData().setValue(new HistoryResult(
                    requestId,
                    normalizedFromUuid,
                    page,
                    limit,
                    normalizedEndSeq,
                    checkHistoryResponse(emptyResult)
            ));
            return requestId;
        }

        RequestParams params = RequestParams.newParams();
        params.put("from_uuid", normalizedFromUuid);
        params.put("page", page);
        params.put("limit", limit);
        // end_seq is left out when it is blank after trimming; for example, endSeq "  " sends only
        // from_uuid, page and limit.
        if (!isEmptyString(normalizedEndSeq)) {
            params.put("end_seq", normalizedEndSeq);
        }

        final String callName = "imChatHistory";
        String url = StringFormat.appendTextAndString(ApiEnvironment.Holder.INSTANCE.baseUrl, new StringBuilder(), "/api/chat/getHistory");
        final JSONObject jsonParamMap = RequestParams.jsonBody;

        // The callback sets the raw reply first and then the typed one, and the typed result
        // repeats page and limit so the observer knows which page the data fills.
        ResponseCallback<BaseRes<Object>> callback = new ResponseCallback<BaseRes<Object>>(callName) {
            @Override
            public void onLvSuccess(BaseRes<Object> response) {
                getHistoryResult().setValue(response);
                getHistoryLiveData().setValue(new HistoryResult(
                        requestId,
                        normalizedFromUuid,
                        page,
                        limit,
                        normalizedEndSeq,
                        checkHistoryResponse(response)
                ));
            }
        };

        PostRequest<BaseRes<Object>> request = new PostRequest<BaseRes<Object>>(url)
                .tag(callback.getTag());
        ((PostRequest<BaseRes<Object>>) StringFormat.cacheKeyFromJson(jsonParamMap, StringFormat.newBuilderTwo(url, "_"), request))
                .upJson(jsonParamMap)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(callback);

        return requestId;
    }

    /**
     * Each lazy getter creates its LiveData on the first call and returns that same instance
     * afterwards, so setters and observers share one object.
     */
    public MutableLiveData<ImUserResult> getImUserLiveData() {
        if (imUserLiveData == null) {
            imUserLiveData = new MutableLiveData<>();
        }
        return imUserLiveData;
    }

    /** The answers of the add-friend requests, by which a chat session opens. */
    public MutableLiveData<AddFriendResponse> getAddFriendResponses() {
        if (sessionData == null) {
            sessionData = new MutableLiveData<>();
        }
        return sessionData;
    }

    /** The uuid the business API knows a chat target by: its app user id, trimmed. */
    public static String buildUuid(String sessionId) {
        return trimOrEmpty(sessionId);
    }

    public MutableLiveData<BusinessUserResult> getBusinessUserLiveData() {
        if (businessUserLiveData == null) {
            businessUserLiveData = new MutableLiveData<>();
        }
        return businessUserLiveData;
    }

    public MutableLiveData<BaseRes<Object>> getHistoryResult() {
        if (historyResult == null) {
            historyResult = new MutableLiveData<>();
        }
        return historyResult;
    }

    public MutableLiveData<HistoryResult> getHistoryLiveData() {
        if (historyLiveData == null) {
            historyLiveData = new MutableLiveData<>();
        }
        return historyLiveData;
    }

    public MutableLiveData<SendResult> getSendLiveData() {
        if (sendLiveData == null) {
            sendLiveData = new MutableLiveData<>();
        }
        return sendLiveData;
    }

    /**
     * 修剪字符串，将null转换为空字符串。
     * @param value 原始字符串。
     * @return 修剪后的字符串，如果为null则返回空字符串。
     */
    public static String trimOrEmpty(String value) {
        // Never returns null: "  ab " becomes "ab" and null becomes "".
        if (value == null) return "";
        return value.trim();
    }

    /**
     * 检查字符串是否为null或长度为0。
     * @param value 要检查的字符串。
     * @return 如果字符串为null或长度为0则返回true，否则返回false。
     */
    public static boolean isEmptyString(String value) {
        // Does not trim, so " " counts as non-empty here; callers trim first.
        return value == null || value.length() == 0;
    }

    /**
     * 构建字符串类型的基础响应。
     * @param code 响应码。
     * @param msg 响应消息。
     * @param data 响应数据。
     * @return BaseRes<String> 字符串类型的响应对象。
     */
    public static BaseRes<String> buildStringResponse(int code, String msg, String data) {
        BaseRes<String> result = new BaseRes<>(code, msg);
        result.setData(data);
        return result;
    }

    /**
     * 检查响应结果，转换为不含数据的字符串类型响应。
     * @param response 原始响应结果。
     * @return BaseRes<String> 字符串类型的响应结果对象。
     */
    public static BaseRes<String> checkStringResponse(BaseRes<Object> response) {
        // A null reply maps to 500, a non-200 code passes through with the server message, and a
        // success keeps the message but drops the data.
        if (response == null) {
            return buildStringResponse(500, "response is empty", null);
        }
        if (response.getCode() != 200) {
            return buildStringResponse(response.getCode(), response.getMsg(), null);
        }
        return buildStringResponse(200, response.getMsg(), null);
    }

    /**
     * Builds the typed user reply from a code, a message and an optional user.
     */
    public static BaseRes<BusinessUserHelper.BusinessUser> buildBusinessUserResponse(int code, String msg, BusinessUserHelper.BusinessUser data) {
        BaseRes<BusinessUserHelper.BusinessUser> result = new BaseRes<>(code, msg);
        result.setData(data);
        return result;
    }

    /**
     * Turns a raw reply into a typed one that carries 200 only if BusinessUserHelper parses the
     * data into a user with a non-empty imUserId.
     */
    public static BaseRes<BusinessUserHelper.BusinessUser> checkBusinessUserResponse(BaseRes<Object> response) {
        if (response == null) {
            return buildBusinessUserResponse(500, "business user response is empty", null);
        }
        // A local 400 from buildErrorResponse also takes this branch and comes back as 400 with
        // null data.
        if (response.getCode() != 200) {
            return buildBusinessUserResponse(response.getCode(), response.getMsg(), null);
        }
        BusinessUserHelper.BusinessUser businessUser = BusinessUserHelper.INSTANCE.parseBusinessUser(response.getData());
        // For example, code 200 with a parsed user whose imUserId is "" becomes 500 "business user
        // id is empty".
        if (businessUser == null || isEmptyString(businessUser.imUserId)) {
            return buildBusinessUserResponse(500, "business user id is empty", null);
        }
        return buildBusinessUserResponse(200, response.getMsg(), businessUser);
    }

    /**
     * 构建历史消息相关的基础响应。
     * @param code 响应码。
     * @param msg 响应消息。
     * @param data 历史数据。
     * @return BaseRes<ImHistoryUtils.HistoryData> 历史数据类型的响应对象。
     */
    public static BaseRes<ImHistoryUtils.HistoryData> buildHistoryResponse(int code, String msg, ImHistoryUtils.HistoryData data) {
        BaseRes<ImHistoryUtils.HistoryData> result = new BaseRes<>(code, msg);
        result.setData(data);
        return result;
    }

    /**
     * 检查响应结果，提取其中的聊天历史数据。
     * @param response 原始响应结果。
     * @return BaseRes<ImHistoryUtils.HistoryData> 历史数据类型的响应结果对象。
     */
    public static BaseRes<ImHistoryUtils.HistoryData> checkHistoryResponse(BaseRes<Object> response) {
        // The history mapping follows the same steps: a null reply gives 500, a non-200 code
        // passes through, and 200 stands only when ImHistoryUtils.parseHistory returns non-null,
        // otherwise 500.
        if (response == null) {
            return buildHistoryResponse(500, "history response is empty", null);
        }
        if (response.getCode() != 200) {
            return buildHistoryResponse(response.getCode(), response.getMsg(), null);
        }
        ImHistoryUtils.HistoryData historyData = ImHistoryUtils.parseHistory(response.getData());
        if (historyData == null) {
            return buildHistoryResponse(500, "history data is invalid", null);
        }
        return buildHistoryResponse(200, response.getMsg(), historyData);
    }

    /**
     * 构建错误响应结果。
     * @param msg 错误消息。
     * @return BaseRes<Object> 错误响应对象。
     */
    public final BaseRes<Object> buildErrorResponse(String msg) {
        // Code 400 marks input failures caught before any request, set apart from the 500 that the
        // check helpers produce and from codes sent by the server.
        return new BaseRes<>(400, msg);
    }

    /**
     * Pairs a string result with the request id and IM id it answers.
     */
    public static class ImUserResult {
        public final long requestId;
        public final String imUserId;
        public final BaseRes<String> result;

        public ImUserResult(long requestId, String imUserId, BaseRes<String> result) {
            this.requestId = requestId;
            this.imUserId = imUserId;
            this.result = result;
        }
    }

    /**
     * Set on businessUserLiveData for both rejected and answered lookups; requestId lets an
     * observer match the result against businessRequestId.
     */
    public static class BusinessUserResult {
        public final long requestId;
        public final String imUserId;
        public final BaseRes<BusinessUserHelper.BusinessUser> result;

        public BusinessUserResult(long requestId, String imUserId, BaseRes<BusinessUserHelper.BusinessUser> result) {
            this.requestId = requestId;
            this.imUserId = imUserId;
            this.result = result;
        }
    }

    public static class AddFriendResult {
        public final String imUserId;
        public final BaseRes<String> result;

        public AddFriendResult(String imUserId, BaseRes<String> result) {
            this.imUserId = imUserId;
            this.result = result;
        }
    }

    /**
     * Pairs a result with the seq of the call it answers and the target uuid.
     */
    public static class AddFriendResponse {
        public final long seq;
        public final String toUuid;
        public final BaseRes<String> result;

        public AddFriendResponse(long seq, String toUuid, BaseRes<String> result) {
            this.seq = seq;
            this.toUuid = toUuid;
            this.result = result;
        }
    }

    /**
     * Echoes the request id, uuid, page and limit of loadChatHistory together with the typed
     * history result.
     */
    public static class HistoryResult {
        public final long requestId;
        public final String fromUuid;
        public final int page;
        public final int limit;
        public final BaseRes<ImHistoryUtils.HistoryData> result;

        public HistoryResult(long requestId, String fromUuid, int page, int limit, String endSeq, BaseRes<ImHistoryUtils.HistoryData> result) {
            this.requestId = requestId;
            this.fromUuid = fromUuid;
            this.page = page;
            this.limit = limit;
            this.result = result;
        }
    }

    /**
     * Pairs a send result with its request id.
     */
    public static class SendResult {
        public final long requestId;
        public final BaseRes<String> result;

        public SendResult(long requestId, String clientMsgId, BaseRes<String> result) {
            this.requestId = requestId;
            this.result = result;
        }
    }

    /**
     * Runs when the owner is done with the model; the list includes "imBusinessUser" and
     * "imChatHistory", the callName values of both calls above.
     */
    @Override
    public void onCleared() {
        // ViewModel cleared: cancel pending requests by their tags.
        RequestCanceller canceller = RequestCanceller.Holder.INSTANCE;
        canceller.cancel("imUserId");
        canceller.cancel("imBusinessUser");
        canceller.cancel("imAddFriend");
        canceller.cancel("imChatHistory");
        canceller.cancel("imSendCheck");
        super.onCleared();
    }
}
