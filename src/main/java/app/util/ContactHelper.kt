package app.util

import app.session.state.SdkSessionState
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Shared text, id and session helpers used across the SDK (one object for every ContactHelper import).
 */
object ContactHelper {
    /** Trimmed text, or null when blank. */
    fun normalize(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    fun normalizeMessage(value: String?): String? = normalize(value)

    fun cleanMessage(value: String?): String? = normalize(value)

    fun defaultText(value: String?): String? = normalize(value)

    fun wrapValue(value: String?): String? = normalize(value)

    fun normalizeId(id: String?): String? = normalize(id)

    /** Trimmed, non-blank ids in their first-seen order, without duplicates. */
    fun normalizeIds(ids: List<String>): List<String> = ids.mapNotNull(::normalizeId).distinct()

    fun parseJson(raw: String): JsonElement = JsonParser.parseString(raw)

    fun parseElement(raw: String): JsonElement = parseJson(raw)

    /** The ready (logged-in) SDK user, or null before login completes. */
    fun currentUserId(): String? = SdkSessionState.currentUserId()

    fun readyUserId(): String? = currentUserId()

    fun currentOwner(): String? = currentUserId()

    fun currentSdkUserId(): String? = currentUserId()

    fun currentUser(): String? = currentUserId()
}
