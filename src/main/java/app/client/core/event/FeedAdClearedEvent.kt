package app.client.core.event

/** Posted when the IM list's feed-ad state was cleared. */
class FeedAdClearedEvent
