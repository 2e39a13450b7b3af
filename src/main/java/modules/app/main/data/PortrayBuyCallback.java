/*
 * A request callback tagged "buyPicture" that posts each answer to a LiveData, including the code
 * -1 result that ResponseCallback makes on failure.
 */
package modules.app.main.data;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.http.BaseRes;

import modules.base.lib.core.http.callback.ResponseCallback;

/** Hands the portrait purchase's answer to its LiveData. */
public final class PortrayBuyCallback extends ResponseCallback<BaseRes<Object>> {
    private final MutableLiveData liveData;

    public PortrayBuyCallback(MutableLiveData liveData) {
        super("buyPicture");
        this.liveData = liveData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLvSuccess(BaseRes<Object> response) {
        // setValue must be called on the main thread, where OkGo delivers its callbacks.
        liveData.setValue(response);
    }
}
