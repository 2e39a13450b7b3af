package im.token

import com.miveza.mh.im.ImChatHistoryMergePlanner

// Orders entries that have a value ahead of those without one.
class ChatHistoryComparator<T> : Comparator<ImChatHistoryMergePlanner.Entry> {
    override fun compare(o1: ImChatHistoryMergePlanner.Entry, o2: ImChatHistoryMergePlanner.Entry): Int {
        // compareValues on Booleans puts false first, so entries whose value is non-null sort
        // ahead.
        return compareValues(o1.value == null, o2.value == null)
    }
}
