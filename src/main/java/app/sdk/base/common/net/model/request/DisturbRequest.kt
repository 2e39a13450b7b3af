/*
 * Request body carrying a disturb flag for one friend id.
 */
package app.sdk.base.common.net.model.request

data class DisturbRequest(val disturb: Boolean, val friendId: String)
