package app.sdk.core.api.message.attachment

/** A message's attachment saved on the device. */
data class AttachmentLocalUri(val messageId: String, val localUri: String?)
