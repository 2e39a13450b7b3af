package app.mine.badge.display

import com.miveza.mh.ui.mine.activity.BadgeCategory

/** One tab of the badge display settings. */
data class BadgeEntry(val name: String, val category: BadgeCategory)
