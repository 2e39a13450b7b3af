/*
 * Reason values an AppEvent can carry; both concern authentication.
 */
package com.talrorel.core.common.event

enum class LDSdkEventReason { AUTH_INVALID, AUTH_KICKED }
