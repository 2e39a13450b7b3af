package app.log

import android.util.Log
import app.common.log.LogConfig
import app.common.log.LogListener
import com.talrorel.core.common.log.LDLogLevel
import java.util.concurrent.atomic.AtomicReference

/**
 * 日志门面（Android 实现）。
 *
 * 默认使用 `android.util.Log` 输出；设置 [listener] 后由监听器接管输出。
 */
object Logger {
    /** 日志配置 */
    @JvmField
    val config = AtomicReference(LogConfig())

    /** 可选的日志输出监听器（用于接入外部日志管线） */
    @JvmField
    val listener = AtomicReference<LogListener?>(null)

    /**
     * 输出调试日志。
     * @param tag 日志标签（建议填调用类名；SDK 会自动拼接 root tag）。
     * @param msg 日志内容。
     * @param error 可选异常堆栈。
     */
    fun debug(tag: String, msg: String, error: Throwable? = null) {
        log(LDLogLevel.DEBUG, tag, msg, error)
    }

    /**
     * 输出信息日志。
     * @param tag 日志标签（建议填调用类名；SDK 会自动拼接 root tag）。
     * @param msg 日志内容。
     * @param error 可选异常堆栈。
     */
    fun info(tag: String, msg: String, error: Throwable? = null) {
        log(LDLogLevel.INFO, tag, msg, error)
    }

    /**
     * 输出警告日志。
     * @param tag 日志标签（建议填调用类名；SDK 会自动拼接 root tag）。
     * @param msg 日志内容。
     * @param error 可选异常堆栈。
     */
    fun warn(tag: String, msg: String, error: Throwable? = null) {
        log(LDLogLevel.WARN, tag, msg, error)
    }

    /**
     * 输出错误日志。
     * @param tag 日志标签（建议填调用类名；SDK 会自动拼接 root tag）。
     * @param msg 日志内容。
     * @param error 可选异常堆栈。
     */
    fun error(tag: String, msg: String, error: Throwable?) {
        log(LDLogLevel.ERROR, tag, msg, error)
    }

    /**
     * 统一日志入口。
     */
    fun log(level: LDLogLevel, tag: String, msg: String, error: Throwable?) {
        // Read once so a concurrent config swap cannot mix settings within one call.
        val current = config.get()
        if (!current.enabled) return
        // Lower-priority messages are dropped before any tag or message formatting.
        if (level.priority < current.minLevel.priority) return

        val root = current.rootTag.trim()
        val normalizedTag = tag.trim()
        // If both are blank, the tag falls back to LD-SDK. For example, root "App" with tag " Net
        // " gives "App/Net", capped at 64 characters.
        val finalTag = when {
            root.isBlank() -> if (normalizedTag.isBlank()) "LD-SDK" else normalizedTag
            normalizedTag.isBlank() -> root
            else -> "$root/$normalizedTag"
        }.take(64)
        // The prefix is added only once, so already-prefixed messages are not doubled.
        val finalMsg = if (msg.trimStart().startsWith("[SDK]")) msg else "[SDK] $msg"

        val current2 = listener.get()
        // A set listener replaces Logcat output entirely.
        if (current2 != null) {
            current2.invoke(level, finalTag, finalMsg, error)
            return
        }

        // The error is passed only when present, choosing the matching Log overload.
        when (level) {
            LDLogLevel.VERBOSE -> if (error == null) Log.v(finalTag, finalMsg) else Log.v(finalTag, finalMsg, error)
            LDLogLevel.DEBUG -> if (error == null) Log.d(finalTag, finalMsg) else Log.d(finalTag, finalMsg, error)
            LDLogLevel.INFO -> if (error == null) Log.i(finalTag, finalMsg) else Log.i(finalTag, finalMsg, error)
            LDLogLevel.WARN -> if (error == null) Log.w(finalTag, finalMsg) else Log.w(finalTag, finalMsg, error)
            LDLogLevel.ERROR -> if (error == null) Log.e(finalTag, finalMsg) else Log.e(finalTag, finalMsg, error)
        }
    }
}
