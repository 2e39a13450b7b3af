/*
 * Holds an optional thumbnail URL and cover URL; both default to null.
 */
package app.transfer.model

data class DerivedMediaUrls(
    val thumbUrl: String? = null,
    val coverUrl: String? = null
) {
    override fun toString(): String =
        "LDDerivedMediaUrls(thumbUrl=$thumbUrl, coverUrl=$coverUrl)"
}
