package com.talrorel.core.common.transfer.model

/** The kind of a public transfer task. */
enum class LDTransferTaskType { DOWNLOAD_FILE }
