/*
 * Status values a session can report, from NONE to ONLINE.
 */
package com.talrorel.core.common.session

enum class LDSessionStatus { NONE, LOCAL_READY, AUTHENTICATING, ONLINE }
