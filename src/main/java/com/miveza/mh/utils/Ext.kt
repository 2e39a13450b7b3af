package com.miveza.mh.utils

import app.splash.FastestLineCallback
import app.splash.SplashLineCheckFunction
import com.miveza.mh.ui.SplashActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import modules.base.lib.core.http.ApiEnvironment

object Ext {
    /** Setting: the API lines to choose from, comma-separated (by default the current base URL). */
    const val LINES_SETTING = "mh.api.lines"

    /**
     * Checks every API line at once and hands the first that answers its live check to [callback]
     * (on the main thread); when none answers, the callback gets the failure. A losing check is not
     * disposed (its cache keeps it running), so no interrupt makes a live line count as down.
     */
    fun chooseFastestLineNew(activity: SplashActivity, callback: FastestLineCallback) {
        val lines = System.getProperty(LINES_SETTING, ApiEnvironment.Holder.INSTANCE.baseUrl)
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val check = SplashLineCheckFunction(activity)
        Observable.fromIterable(lines)
            .flatMap { line -> Observable.just(line).subscribeOn(Schedulers.io()).map { check.apply(it) as String }.cache() }
            .filter { it.isNotEmpty() }
            .first("")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ line -> if (line.isEmpty()) callback.onFailed() else callback.onLine(line) }, { callback.onFailed() })
    }
}
