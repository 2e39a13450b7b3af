/*
 * Keeps the latest IM unread total: writers call update, and readers collect total, which starts
 * at 0.
 */
package app.client.core.im

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The IM total unread count. */
object UnreadBadge {
    private val count = MutableStateFlow(0)
    val total: StateFlow<Int> get() = count

    fun update(total: Int) {
        count.value = total
    }
}
