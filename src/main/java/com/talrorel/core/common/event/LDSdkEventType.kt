/*
 * Kinds of SDK event that an AppEvent carries in its type.
 */
package com.talrorel.core.common.event

enum class LDSdkEventType { AUTH_EXPIRED, LOGIN_FAILED, LOGOUT_FAILED, REQUEST_FAILED }
