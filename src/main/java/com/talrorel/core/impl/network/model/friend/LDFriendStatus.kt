/*
 * Maps integer status codes to friend states; fromRawValue sends null or any unlisted code, such
 * as 7, to Unknown.
 */
package com.talrorel.core.impl.network.model.friend

enum class LDFriendStatus(val rawValue: Int) {
    Normal(0),
    Deleted(1),
    Blocked(2),
    Unknown(-1),
    ;

    companion object {
        private val statusByRawValue: Map<Int, LDFriendStatus> = values().associateBy { it.rawValue }

        fun fromRawValue(value: Int?): LDFriendStatus =
            statusByRawValue[value] ?: Unknown
    }
}
