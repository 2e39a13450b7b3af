package com.talrorel.core.impl.network.support

import java.net.URLEncoder

/**
 * Formats one entry as key=value, URL-encoding only the value and never the key.
 */
internal object CanonicalQueryEntryFormatter : Function1<Map.Entry<String, String>, CharSequence> {
    // Falls back to the raw value when URL encoding fails
    override fun invoke(entry: Map.Entry<String, String>): CharSequence =
        "${entry.key}=${runCatching { URLEncoder.encode(entry.value, "UTF-8") }.getOrDefault(entry.value)}"
}
