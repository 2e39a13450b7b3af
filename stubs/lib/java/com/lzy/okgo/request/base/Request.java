/*
 * Stand-in for OkGo's request builder (com.lzy.okgo, not served), over OkHttp: tag, cache key and
 * mode, and an asynchronous execute whose results reach the callback on the main thread.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;
    protected String cacheKey;
    protected CacheMode cacheMode = CacheMode.NO_CACHE;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    protected abstract okhttp3.Request buildRequest();

    /** Sends the request; a cancelled call (see the tag) delivers nothing. */
    public void execute(final Callback<T> callback) {
        Call call = OkGo.getInstance().getOkHttpClient().newCall(buildRequest());
        // Only onSuccess or onError reaches the callback here, once per call; OkGo's own execute
        // also calls the callback's onStart before sending and onFinish after the result.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) deliver(callback, Response.<T>error(e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Response<T> result;
                try (okhttp3.Response raw = response) {
                    if (!raw.isSuccessful()) {
                        result = Response.error(new IOException("HTTP " + raw.code() + " " + raw.message()));
                    } else {
                        result = Response.success(callback.convertResponse(raw));
                    }
                } catch (Throwable t) {
                    result = Response.error(t);
                }
                if (!call.isCanceled()) deliver(callback, result);
            }
        });
    }

    private void deliver(final Callback<T> callback, final Response<T> result) {
        OkGo.getInstance().getDelivery().post(() -> {
            if (result.getException() == null) {
                callback.onSuccess(result);
            } else {
                callback.onError(result);
            }
        });
    }
}
