package com.talrorel.core.common.error

/** The exception for this error, with the failing component as its detail. */
fun LDSdkError.toSdkException(source: String): LDSdkException = LDSdkException(this, detail = source)
