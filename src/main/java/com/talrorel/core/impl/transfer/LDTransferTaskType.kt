package com.talrorel.core.impl.transfer

/** What a transfer task does; the name is sent in the transfer domain events. */
enum class LDTransferTaskType { SendFile, SendMedia, DownloadFile, UploadImage, UploadVideo }
