/*
 * Request body carrying the uid of one user.
 */
package app.sdk.common.core.net.model.request

data class UserDetailRequest(val uid: String)
