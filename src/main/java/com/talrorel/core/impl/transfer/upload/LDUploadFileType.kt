package com.talrorel.core.impl.transfer.upload

/** What an upload holds; the constant's name is sent as the ticket request's `type`. */
enum class LDUploadFileType { IMAGE, VIDEO, AUDIO, FILE }
