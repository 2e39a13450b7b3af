package app.sdk.core.internal.session

import app.session.state.SdkSessionState

/** Sets the session user id (not the token); null clears it. */
object SessionUserStore {
    fun setUserId(userId: String?) = SdkSessionState.link(userId)
}
