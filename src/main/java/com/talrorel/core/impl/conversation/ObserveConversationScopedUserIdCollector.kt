/*
 * Turns each UserScope into the user id it carries, or null for UserScope.None, and forwards that
 * id to the downstream collector.
 */
package com.talrorel.core.impl.conversation

import kotlinx.coroutines.flow.FlowCollector
import shared.sdk.core.internal.session.UserScope

internal class ObserveConversationScopedUserIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<UserScope> {
    override suspend fun emit(scope: UserScope) {
        return downstream.emit(
            when (scope) {
                UserScope.None -> null
                is UserScope.Account -> scope.userId
                is UserScope.Tenant -> scope.userId
            },
        )
    }
}
