/*
 * Parameters of FriendApi.updateDisturb: the friend and the new disturb flag.
 */
package app.sdk.base.common.net.model.entity

data class DisturbParams(val friendId: String, val disturb: Boolean)
