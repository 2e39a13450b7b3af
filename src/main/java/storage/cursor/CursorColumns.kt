package storage.cursor

import android.database.Cursor

/** The named column of the current row; null when the column is missing or holds NULL. */
fun Cursor.getString(name: String): String? {
    val index = getColumnIndex(name)
    return if (index < 0 || isNull(index)) null else getString(index)
}

fun Cursor.getInt(name: String): Int? {
    val index = getColumnIndex(name)
    return if (index < 0 || isNull(index)) null else getInt(index)
}

fun Cursor.getLong(name: String): Long? {
    val index = getColumnIndex(name)
    return if (index < 0 || isNull(index)) null else getLong(index)
}
