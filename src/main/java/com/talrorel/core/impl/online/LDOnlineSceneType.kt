package com.talrorel.core.impl.online

/** Presence scene types; [value] is what the server sends and expects. */
enum class LDOnlineSceneType(val value: String) {
    FRIEND("FRIEND"),
}
