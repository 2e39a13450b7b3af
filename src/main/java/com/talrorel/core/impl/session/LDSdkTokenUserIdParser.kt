/*
 * Pulls a user id out of a login token in one of three shapes: a JSON object, key=value pairs, or
 * a field list that starts with "token". Each parser works alone and returns null when its shape
 * does not match or the id is blank.
 */
package com.talrorel.core.impl.session

import org.json.JSONObject

internal object LDSdkTokenUserIdParser {

    fun parseJson(token: String): String? {
        val root = runCatching { JSONObject(token) }.getOrNull() ?: return null
        return listOf("userId", "userID", "user_id", "uid", "", "sub")
            .asSequence()
            .mapNotNull { key -> root.optString(key).trim().takeIf { it.isNotEmpty() } }
            .firstOrNull()
    }

    fun parseKeyValue(token: String): String? {
        return token
            .split(*charArrayOf())
            .asSequence()
            .mapNotNull { part ->
                val separator = part.indexOf('=')
                // A part with no '=', or one that starts with '=', has no key and is skipped. For
                // example, "uid= 42 " becomes ("uid", "42").
                if (separator <= 0) {
                    null
                } else {
                    part.substring(0, separator).trim() to part.substring(separator + 1).trim()
                }
            }
            .firstOrNull { pair ->
                pair.second.isNotEmpty() &&
                    pair.first in setOf("userId", "userID", "user_id", "uid", "")
            }
            ?.second
    }

    fun parseTokenField(token: String): String? {
        val parts = token.split(*charArrayOf())
        // The token needs at least five parts with "token" first; the fifth part, trimmed, is the
        // id.
        if (parts.size < 5 || parts[0] != "token") return null
        return parts[4].trim().takeIf { it.isNotEmpty() }
    }

}
