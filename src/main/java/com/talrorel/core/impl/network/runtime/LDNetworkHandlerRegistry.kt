/*
 * Keeps process-wide network event state: an atomic one-shot flag for auth expiry, and publishing
 * of request-failed events to EventChannel. compareAndSet lets exactly one caller of
 * dispatchAuthExpired see false; the flag is never reset here, so every later call, from any
 * thread, returns true.
 */
package com.talrorel.core.impl.network.runtime

import com.talrorel.core.common.event.AppEvent
import com.talrorel.core.common.event.LDSdkEventType
import app.events.EventChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 网络事件分发入口：鉴权过期标记与请求失败事件。
 */
object LDNetworkHandlerRegistry {
    /** 鉴权过期是否已被标记 */
    private val authExpiredDispatched = AtomicBoolean(false)

    /**
     * 标记鉴权过期。
     *
     * 已被标记过时返回 true，首次标记返回 false。
     */
    suspend fun dispatchAuthExpired(errorCode: Int, errorMessage: String): Boolean {
        // 仅首次调用能完成标记
        if (!authExpiredDispatched.compareAndSet(false, true)) return true
        return false
    }

    /** 发布请求失败事件。 */
    fun reportRequestFailed(errorCode: Int?, errorMessage: String) {
        EventChannel.publish(
            AppEvent(
                type = LDSdkEventType.REQUEST_FAILED,
                code = errorCode,
                message = errorMessage,
                handled = false,
            )
        )
    }
}
