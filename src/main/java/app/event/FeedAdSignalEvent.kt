package app.event

/** Posted when the IM list's feed ad may show for the current user. */
class FeedAdSignalEvent
