package app.mine.badge.display

/** A badge chosen for display, at its place in the chosen order. */
class BadgeItem(val badge: MedalBadge, val sortOrder: Int)
