/* Stand-in for the analytics SDK (com.datapluse.analyticssdk, not served): the ad types the app reports. */
package com.datapluse.analyticssdk.enums;

public enum AdTypeEnum {
    SPLASH
}
