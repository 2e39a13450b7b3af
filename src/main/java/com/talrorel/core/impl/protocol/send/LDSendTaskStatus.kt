package com.talrorel.core.impl.protocol.send

enum class LDSendTaskStatus {
    QUEUED,
    TRANSFERRING,
    DISPATCHING,
    WAITING_RETRY,
    SUCCESS,
    FAILED,
    CANCELLED
}
