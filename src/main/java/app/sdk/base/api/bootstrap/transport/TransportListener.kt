package app.sdk.base.api.bootstrap.transport

/** A listener registered through TransportInfo.addListener. */
interface TransportListener
