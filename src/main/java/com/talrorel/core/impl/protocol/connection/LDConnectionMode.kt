package com.talrorel.core.impl.protocol.connection

enum class LDConnectionMode {
    WS
}
