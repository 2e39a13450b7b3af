/*
 * A process-wide map of presence statuses keyed by user and normalized scope, written by
 * updateStatus and read by getNamesForScope.
 */
package app.transfer.upload.state

import app.sdk.common.api.presence.ScopeStatus
import app.util.ContactHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object ScopeStatusStore {

    val state = MutableStateFlow(mapOf<ScopeKey, ScopeStatus>())

    fun updateStatus(scope: OnlineScope, status: ScopeStatus) {
        // A status that normalizes to null is ignored; otherwise the map is swapped atomically,
        // replacing any entry with the same key.
        val repeat = ContactHelper.normalizeStatus(status) ?: return
        val key = ScopeKey(repeat.userId, ContactHelper.normalizeScope(scope))
        state.update { old ->
            old + (key to repeat)
        }
    }

    fun getNamesForScope(scope: OnlineScope): Set<String> {
        val normalizedScope = ContactHelper.normalizeScope(scope)
        // Only online, visible entries count; null userIds are dropped.
        return state.value
            .filter { entry ->
                entry.key.scope == normalizedScope && entry.value.online && entry.value.visible
            }
            .keys
            .mapNotNull { entry -> entry.userId }
            .toSet()
    }
}
