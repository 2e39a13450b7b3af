/*
 * Pairs a session status with a user id that may be null.
 */
package app.sdk.base.model.session

import com.talrorel.core.common.session.LDSessionStatus

data class SessionState(
    val status: LDSessionStatus,
    val userId: String?,
)
