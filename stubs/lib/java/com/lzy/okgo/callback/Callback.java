/* Stand-in for OkGo's callback contract (com.lzy.okgo, not served): convert off the main thread, deliver on it. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {
    /** Turns the raw HTTP response into the callback's type; runs on the network thread. */
    T convertResponse(okhttp3.Response response) throws Throwable;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
