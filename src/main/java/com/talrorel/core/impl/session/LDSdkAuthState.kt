package com.talrorel.core.impl.session

enum class LDSdkAuthState {
    NONE,
    LOCAL_READY,
    AUTHENTICATING,
    ONLINE
}
