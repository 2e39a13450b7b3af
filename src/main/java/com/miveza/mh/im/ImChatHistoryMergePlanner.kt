package com.miveza.mh.im

/** Plans the merge of chat-history entries; an Entry without a value sorts after those with one (ChatHistoryComparator). */
class ImChatHistoryMergePlanner {
    class Entry(val value: Any?)
}
