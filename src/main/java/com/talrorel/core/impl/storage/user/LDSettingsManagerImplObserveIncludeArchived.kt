/*
 * Emits the include-archived flag once, as read at collection, then completes.
 */
package com.talrorel.core.impl.storage.user

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun LDSettingsManagerImpl.observeIncludeArchived(): Flow<Boolean> =
    flow {
        emit(isIncludeArchived())
    }
