/*
 * Friend-add source scenes, each tagged with a numeric code.
 */
package com.talrorel.core.common.contact

import java.io.Serializable

/**
 * 好友来源场景。
 */
enum class LDFriendAddScene(val code: Int) : Serializable{
    /** 未指定来源。 */
    Unknown(0),

    /** 搜索页添加好友。 */
    Search(1001),

    /** 通过名片添加好友。 */
    Card(1003);

    companion object {
        /**
         * Keys are the codes widened to Long, so Card is found under 1003L.
         */
        private val sceneByCode: Map<Long, LDFriendAddScene> = entries.associateBy { it.code.toLong() }
    }
}
