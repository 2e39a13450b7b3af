/*
 * On success, converts the answer with checkStringResponse and publishes it three ways on the
 * ImChatModel: the raw response, the converted result, and a SendResult tagged with seq and text.
 * SendResultObserver compares that seq with SendCoordinator.pendingSeq and ignores any other
 * answer.
 */
package app.mine.badge.callback;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.http.BaseRes;
import com.miveza.mh.ui.mine.model.ImChatModel;

import modules.base.lib.core.http.callback.ResponseCallback;

/** The answer of the send check `/api/user/im_send`, handed on with its request's sequence number and text. */
public final class ImSendCheckCallback extends ResponseCallback<BaseRes<Object>> {
    private final ImChatModel model;
    private final long seq;
    private final String txt;

    public ImSendCheckCallback(ImChatModel model, String callName, long seq, String txt) {
        super(callName);
        this.model = model;
        this.seq = seq;
        this.txt = txt;
    }

    @Override
    public void onLvSuccess(BaseRes<Object> response) {
        BaseRes<String> res = ImChatModel.checkStringResponse(response);
        // Both LiveData fields are created on first use before being set.
        if (model.sendCheckResult == null) {
            model.sendCheckResult = new MutableLiveData<>();
        }
        model.sendCheckResult.setValue(response);
        if (model.sendResult == null) {
            model.sendResult = new MutableLiveData<>();
        }
        model.sendResult.setValue(res);
        model.getSendLiveData().setValue(new ImChatModel.SendResult(seq, txt, res));
    }
}
