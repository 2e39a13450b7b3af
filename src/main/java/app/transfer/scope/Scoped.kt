package app.transfer.scope

/** A holder of a process-wide coroutine scope (UploadScope); AppContainer keeps one as its upload scope. */
interface Scoped
