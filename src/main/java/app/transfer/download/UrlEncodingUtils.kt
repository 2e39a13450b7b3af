/*
 * Keeps a fixed set of lowercase query parameter names and percent-encodes one URL path segment at
 * a time.
 */
package app.transfer.download

import java.net.URLEncoder

object UrlEncodingUtils {
    val signatureParamNames: Set<String> = setOf(
        "token",
        "sign",
        "signature",
        "sig",
        "expires",
        "expire",
        "exp",
        "timestamp",
        "ts",
        "auth_key",
        "auth",
        "ossaccesskeyid",
        "security-token"
    )

    fun encodePathSegment(segment: String): String {
        return runCatching {
            // Form encoding writes spaces as "+", so "a b/c" becomes "a%20b%2Fc".
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }.getOrDefault(segment)
    }
}
