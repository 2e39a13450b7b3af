package com.talrorel.core.impl.network

/** The API envelope `{code, message, data}`; the facade decodes only `data`. */
class BaseResponse<T>(
    val code: Int? = null,
    val message: String? = null,
    val data: T? = null,
)
