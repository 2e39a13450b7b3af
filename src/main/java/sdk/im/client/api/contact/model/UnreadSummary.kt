/*
 * A single unread count, held as an immutable value.
 */
package sdk.im.client.api.contact.model

data class UnreadSummary(val count: Int)
