/*
 * Holds the process-wide client, built once under a lock on first use.
 */
@file:JvmName("LDSdkClientProviderKt")

package com.talrorel.core.impl.client

import kotlin.LazyThreadSafetyMode

internal val sdkClient: Lazy<LDClientImpl> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LDClientImpl() }
