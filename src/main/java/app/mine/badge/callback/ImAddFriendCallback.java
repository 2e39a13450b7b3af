/*
 * On success, sets the raw response on the model's addFriendResult and then posts an
 * AddFriendResponse. That response carries the sequence number, the target uuid and the
 * checkStringResponse result, so observers can match it to their own request.
 */
package app.mine.badge.callback;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.http.BaseRes;
import com.miveza.mh.ui.mine.model.ImChatModel;

import modules.base.lib.core.http.callback.ResponseCallback;

/** The answer of `/api/chat/addfriend`, handed on with its request's sequence number. */
public final class ImAddFriendCallback extends ResponseCallback<BaseRes<Object>> {
    private final ImChatModel model;
    private final long seq;
    private final String toUuid;

    public ImAddFriendCallback(ImChatModel model, String callName, long seq, String toUuid) {
        super(callName);
        this.model = model;
        this.seq = seq;
        this.toUuid = toUuid;
    }

    @Override
    public void onLvSuccess(BaseRes<Object> response) {
        // The LiveData is created on first use, so it exists before setValue.
        if (model.addFriendResult == null) {
            model.addFriendResult = new MutableLiveData<>();
        }
        model.addFriendResult.setValue(response);
        model.getAddFriendResponses().setValue(new ImChatModel.AddFriendResponse(seq, toUuid, ImChatModel.checkStringResponse(response)));
    }
}
