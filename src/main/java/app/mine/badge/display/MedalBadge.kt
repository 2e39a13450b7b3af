package app.mine.badge.display

/** A medal of the catalogue as the badge settings show it; an expired one is not owned and cannot be shown. */
data class MedalBadge(
    val medalCode: String,
    val medalName: String,
    val medalIcon: String,
    val category: String?,
    val obtainDesc: String,
    val expired: Boolean,
)
