/*
 * Network quality levels, declared in order from OFFLINE to GOOD.
 */
package com.talrorel.core.impl.bootstrap

enum class LDSdkNetworkQuality {
    OFFLINE,
    POOR,
    MODERATE,
    GOOD
}
