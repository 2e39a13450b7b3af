/*
 * Request body carrying one online-visibility flag.
 */
package app.sdk.common.core.net.model.request

data class OnlineVisibilityRequest(val visible: Boolean)
