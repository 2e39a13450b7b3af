package app.net

/** Marker for the facade's request interceptor. */
interface ApiConfig
