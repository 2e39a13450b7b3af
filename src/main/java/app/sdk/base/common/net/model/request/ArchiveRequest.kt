/*
 * Request body that sets or clears the archived flag for one friend id.
 */
package app.sdk.base.common.net.model.request

data class ArchiveRequest(val friendId: String, val archived: Boolean)
