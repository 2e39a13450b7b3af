/*
 * Turns the answer of the IM user id lookup into a string BaseRes and publishes it twice on
 * ImChatModel: alone in imUserIdResult, and paired with the requested uuid in addFriendLiveData.
 */
package modules.app.main.ui.mine.request;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.http.BaseRes;
import com.miveza.mh.ui.mine.model.ImChatModel;

import modules.base.lib.core.http.callback.ResponseCallback;

/** The answer of `/api/user/getimuserid`: the IM user id of a uuid, handed on as an {@link ImChatModel.AddFriendResult}. */
public final class ImUserIdCallback extends ResponseCallback<BaseRes<Object>> {
    private final ImChatModel model;
    private final String uuid;

    public ImUserIdCallback(ImChatModel model, String callName, String uuid) {
        super(callName);
        this.model = model;
        this.uuid = uuid;
    }

    @Override
    public void onLvSuccess(BaseRes<Object> response) {
        // Data of any JSON type becomes its String.valueOf text, and null data stays null; for
        // example, Gson reads a number 123 into Object as a Double, which becomes "123.0".
        BaseRes<String> res = ImChatModel.buildStringResponse(response.getCode(), response.getMsg(),
                response.getData() == null ? null : String.valueOf(response.getData()));
        // Each LiveData is created here when the model has none yet.
        if (model.imUserIdResult == null) {
            model.imUserIdResult = new MutableLiveData<>();
        }
        model.imUserIdResult.setValue(res);
        if (model.addFriendLiveData == null) {
            model.addFriendLiveData = new MutableLiveData<>();
        }
        // The uuid lets observers match the answer to the lookup that asked for it.
        model.addFriendLiveData.setValue(new ImChatModel.AddFriendResult(uuid, res));
    }
}
