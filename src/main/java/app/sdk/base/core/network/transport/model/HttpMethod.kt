package app.sdk.base.core.network.transport.model

/** HTTP verbs the transport sends. */
enum class HttpMethod { GET, POST, PUT, DELETE }
