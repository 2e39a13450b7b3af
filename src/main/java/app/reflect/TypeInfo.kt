package app.reflect

/** Something that can describe its type for a log or label. */
interface TypeInfo {
    fun describe(): String
}
