/*
 * Shows a check-for-updates button. A tap opens a progress dialog and posts the version check, and
 * the answer goes into versionResult, which CheckVersionObserver receives together with this
 * activity. When DialogUpdate passes a link to onUpdate, the package is downloaded, and the result
 * reaches DownloadProgressObserver through download.
 */
package com.miveza.mh.ui.mine.activity

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.mine.badge.display.CheckVersionObserver
import app.mine.badge.display.DownloadProgressObserver
import com.androidx.lv.base.bean.DownLoadBean
import com.androidx.lv.base.bean.VersionBean
import com.androidx.lv.base.http.BaseRes
import com.miveza.mh.dialog.DialogUpdate
import com.miveza.mh.utils.apiPost
import com.miveza.mh.utils.downloadUpdate
import modules.base.lib.core.http.callback.ResponseCallback
import java.io.File

/** The user's settings: the version check, with the update offer and its download. */
class EditUserInfoActivity : AppCompatActivity(), DialogUpdate.OnUpdateListener {
    @JvmField var progressDialog: Dialog? = null
    @JvmField var versionBean: VersionBean? = null
    @JvmField var downloadUrl: String? = null
    @JvmField var updateDialog: DialogUpdate? = null
    private val versionResult = MutableLiveData<BaseRes<VersionBean>>()
    private val download = MutableLiveData<DownLoadBean>()
    lateinit var checkVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observers are registered before any click and are tied to the activity's lifecycle.
        // A result that arrives while the activity is stopped is delivered, as the latest value
        // only, once the activity starts again.
        versionResult.observe(this, CheckVersionObserver(this))
        download.observe(this, DownloadProgressObserver(this))
        checkVersion = TextView(this).apply {
            text = "检查更新"
            setOnClickListener {
                progressDialog = Dialog(this@EditUserInfoActivity).apply { setContentView(ProgressBar(context)); show() }
                apiPost("/api/sys/checkVersion", emptyMap(), object : ResponseCallback<BaseRes<VersionBean>>("checkVersion") {
                    // setValue must run on the main thread, which is where apiPost delivers the
                    // answer.
                    override fun onLvSuccess(response: BaseRes<VersionBean>) = versionResult.setValue(response)
                })
            }
        }
        setContentView(LinearLayout(this).apply { addView(checkVersion) })
    }

    override fun onUpdate(link: String) {
        // Every update writes the same cache file. downloadUpdate posts code 3 with the file, or
        // code 2, from its background thread.
        downloadUpdate(link, File(cacheDir, "update.apk"), download)
    }
}
