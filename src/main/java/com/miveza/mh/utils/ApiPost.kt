package com.miveza.mh.utils

import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.request.PostRequest
import modules.base.lib.core.http.ApiEnvironment
import modules.base.lib.core.http.callback.ResponseCallback
import org.json.JSONObject

/** Posts [body] as JSON to the business API's [path]; [callback] gets the answer on the main thread. */
fun <T> apiPost(path: String, body: Map<String, Any?>, callback: ResponseCallback<T>) {
    PostRequest<T>(ApiEnvironment.Holder.INSTANCE.baseUrl + path).tag(callback.tag)
        .upJson(JSONObject(body)).cacheMode(CacheMode.NO_CACHE).execute(callback)
}
