/*
 * Request body pairing one conversation id with a list of message ids.
 */
package app.sdk.base.common.net.model.request

data class DeleteMessagesRequest(val convId: String, val messageIds: List<String>)
