/* Stand-in for OkGo's cache modes (com.lzy.okgo, not served): the one mode the app uses. */
package com.lzy.okgo.cache;

public enum CacheMode {
    /** Every request goes to the network and nothing is cached. */
    NO_CACHE
}
