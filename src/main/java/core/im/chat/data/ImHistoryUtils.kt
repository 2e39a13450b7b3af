package core.im.chat.data

/** Reads a chat history page that `/api/chat/getHistory` answers: `{list: [{from, to, content}], total}`. */
object ImHistoryUtils {
    class HistoryMessage(@JvmField val from: String, @JvmField val to: String, @JvmField val content: String)

    class HistoryData(@JvmField val messages: List<HistoryMessage>, @JvmField val total: Int)

    /** Null when [data] is not a history page. */
    @JvmStatic
    fun parseHistory(data: Any?): HistoryData? {
        val map = data as? Map<*, *> ?: return null
        val list = map["list"] as? List<*> ?: return null
        val messages = list.mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            HistoryMessage(m["from"]?.toString().orEmpty(), m["to"]?.toString().orEmpty(), m["content"]?.toString().orEmpty())
        }
        return HistoryData(messages, (map["total"] as? Number)?.toInt() ?: messages.size)
    }
}
