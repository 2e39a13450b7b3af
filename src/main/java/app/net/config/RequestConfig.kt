package app.net.config

/** The config router's address and keys as the bootstrap hands them to the prepare step. */
data class RequestConfig(
    val requestDomain: String,
    val requestPath: String,
    val channel: String,
    val requestSecret: String,
    val responseSecret: String,
    val aesKey: String,
)
