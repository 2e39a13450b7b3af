package com.miveza.mh.utils

import androidx.lifecycle.MutableLiveData
import base.android.app.AppContext
import com.androidx.lv.base.bean.DownLoadBean
import okhttp3.Request
import java.io.File

/** Downloads the update package from [url] into [file] on a background thread; [result] gets code 3 with the file, or 2. */
fun downloadUpdate(url: String, file: File, result: MutableLiveData<DownLoadBean>) {
    Thread {
        val ok = runCatching {
            AppContext.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            }
        }.isSuccess
        result.postValue(DownLoadBean(if (ok) 3 else 2, if (ok) file else null))
    }.start()
}
