package app.transfer.upload.state

/** A user's entry in one scope ([OnlineScope.backendValue]). */
data class ScopeKey(val userId: String, val scope: String)
