/*
 * Builds the URL string that the downloaded-file index hashes into its key, so that equivalent
 * URLs map to the same entry. Non-http(s), unparseable or hostless inputs fall back to the trimmed
 * text cut at '#'. rawQueryParameters supplies decoded, filtered query pairs, which the main
 * function sorts and re-encodes.
 */
package com.talrorel.core.impl.transfer.download

import app.transfer.download.UrlEncodingUtils
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

// Canonical form of a download URL for the index key: lowercased http(s) scheme and host,
// default port dropped, fragment and signing parameters removed, query parameters sorted.
internal fun normalizedDownloadedIndexUrl(url: String): String {
    if (url.trim().isBlank()) return ""
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return url.trim().substringBefore('#')
    val scheme = uri.scheme?.lowercase(Locale.US) ?: return url.trim().substringBefore('#')
    if (scheme != "http" && scheme != "https") return url.trim().substringBefore('#')
    val host = uri.host?.lowercase(Locale.US) ?: return url.trim().substringBefore('#')
    val port = when {
        uri.port == -1 -> null
        scheme == "http" && uri.port == 80 -> null
        scheme == "https" && uri.port == 443 -> null
        else -> uri.port
    }
    val path = uri.rawPath.orEmpty().ifBlank { "/" }
    // Sorting by name, then value, makes "?b=2&a=1" and "?a=1&b=2" equal, and a blank value drops
    // the '=', so "a=" matches "a".
    val query = uri.rawQueryParameters()
        .sortedWith(
            compareBy<Pair<String, String>>(
                { it.first },
                { it.second }
            )
        )
        .joinToString("&") { (name, value) ->
            val encodedName = UrlEncodingUtils.encodePathSegment(name)
            if (value.isBlank()) encodedName else "$encodedName=${UrlEncodingUtils.encodePathSegment(value)}"
        }
    return buildString {
        append(scheme)
        append("://")
        append(host)
        if (port != null) {
            append(':')
            append(port)
        }
        append(path)
        if (query.isNotBlank()) {
            append('?')
            append(query)
        }
    }
}

/**
 * Decodes and lowercases each name, keeping raw text if decoding throws, and skips blank names,
 * signature names and any x-amz- parameter.
 */
private fun URI.rawQueryParameters(): List<Pair<String, String>> {
    val source = rawQuery?.trim().orEmpty()
    if (source.isBlank()) return emptyList()
    return source.split('&').mapNotNull { token ->
        if (token.isBlank()) return@mapNotNull null
        val name = token.substringBefore('=')
        val decodedName = runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
            .lowercase(Locale.US)
        if (decodedName.isBlank()) return@mapNotNull null
        if (decodedName in UrlEncodingUtils.signatureParamNames || decodedName.startsWith("x-amz-")) return@mapNotNull null
        // A token without '=' gets an empty value.
        val rawValue = token.substringAfter('=', "")
        val decodedValue = runCatching { URLDecoder.decode(rawValue, "UTF-8") }.getOrDefault(rawValue)
        decodedName to decodedValue
    }
}
