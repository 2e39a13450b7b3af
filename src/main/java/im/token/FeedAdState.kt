/*
 * Keeps per-user feed ad flags in SpUtils preferences by suffixing each key with a user id;
 * hasLoginToken records the last active user id, which keyForUser then uses when no current user
 * can be read, so the signal flag and daily click reset stay bound to that user.
 */
package im.token

import com.androidx.lv.base.utils.SpUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object FeedAdState {
    /**
     * Any exception while reading the user info yields 0, which every caller treats as no user.
     */
    fun getCurrentUserId(): Int {
        return runCatching { SpUtils.getInstance().userInfo.userId }.getOrDefault(0)
    }

    // Scopes a preference key to the current user, falling back to the last active user.
    fun keyForUser(base: String): String {
        val currentUserId = getCurrentUserId()
        val fallbackUserId = SpUtils.getInstance().getInt("im_feed_ad_last_active_user_id", 0)
        // For example, current id 0 with saved id 17 gives key suffix _17, while both being 0
        // leaves the base key unsuffixed.
        val userId = if (currentUserId > 0) currentUserId else fallbackUserId
        return if (userId > 0) {
            "${base}_$userId"
        } else {
            base
        }
    }

    fun hasLoginToken(): Boolean {
        val userId = getCurrentUserId()
        if (userId > 0) {
            SpUtils.getInstance().put("im_feed_ad_last_active_user_id", userId)
        }
        val token = SpUtils.getInstance().getString("token")
        return userId > 0 && token.isNotBlank()
    }

    fun isSignalReceived(): Boolean = SpUtils.getInstance().getBoolean(keyForUser("im_feed_ad_signal_received"), false)

    fun resetSignalReceived() {
        SpUtils.getInstance().put(keyForUser("im_feed_ad_signal_received"), false)
    }

    fun resetClicksIfNewDay() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val resetDateKey = keyForUser("im_feed_ad_last_reset_date")
        if (SpUtils.getInstance().getString(resetDateKey) == today) return
        SpUtils.getInstance().put(resetDateKey, today)
        SpUtils.getInstance().put(keyForUser("im_feed_ad_clicked_slots"), emptySet<String>())
    }
}
