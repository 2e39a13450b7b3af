/*
 * Status values a transfer task can report, from QUEUED to CANCELLED.
 */
package com.talrorel.core.common.transfer.model

enum class LDTransferTaskStatus { QUEUED, PREPARING, COMPRESSING, UPLOADING, DOWNLOADING, SUCCESS, FAILED, CANCELLED }
