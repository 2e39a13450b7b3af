/*
 * Holds one lazily created IO coroutine scope whose supervisor job keeps a failed child from
 * cancelling the others.
 */
package com.talrorel.core.impl.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object LDRuntimeServiceScope {
    private val scope: Lazy<CoroutineScope> = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    fun getScope(): CoroutineScope = scope.value
}
