package com.imsdk.core.impl.transport.model

data class TransportResult(
    val envelope: Any?,
    val taskId: String?,
)
