package app.transfer.upload.state

import com.talrorel.core.impl.online.LDOnlineSceneType

/** A presence scope: a scene type and, for a room scene, its id ("" for all friends). */
data class OnlineScope(val sceneType: LDOnlineSceneType, val sceneId: String = "") {
    /** The store's key of this scope, e.g. `FRIEND:`. */
    fun backendValue(): String = "${sceneType.value}:${sceneId.trim()}"

    companion object {
        val friends = OnlineScope(LDOnlineSceneType.FRIEND)
        val DEFAULT = friends
        val FALLBACK = friends
    }
}
