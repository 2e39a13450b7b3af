/*
 * Friend request and relationship states, keyed by raw integer value.
 */
package com.talrorel.core.common.contact.model

/** 好友申请 / 好友关系状态。 */
enum class LDFriendRequestStatus(val rawValue: Int) {
    Apply(0),
    Accept(1),
    Reject(2),
    Remove(3),
    Unknown(-1);

    companion object {
        /**
         * Static field for Java callers; Unknown sits under -1.
         */
        @JvmField
        val statusByRawValue: Map<Int, LDFriendRequestStatus> = entries.associateBy { it.rawValue }
    }
}
