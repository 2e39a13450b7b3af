package app.sdk.base.core.network.transport.model

/** Status, headers and the whole body of a 2xx response. */
class HttpResponseData(
    val code: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
)
