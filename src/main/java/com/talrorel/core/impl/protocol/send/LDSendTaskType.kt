package com.talrorel.core.impl.protocol.send

/** Kind of an outgoing task; the order is read by ordinal (RetryFailedTask: 0, 1 -> attachment state 4; 2, 3 -> 1). */
enum class LDSendTaskType {
    TEXT,
    SHARE_CARD,
    MEDIA,
    FILE
}
