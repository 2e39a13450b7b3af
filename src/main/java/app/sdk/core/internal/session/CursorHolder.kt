package app.sdk.core.internal.session

import app.sdk.core.internal.storage.local.cursor.CursorData
import java.util.concurrent.atomic.AtomicReference

/** The login cursor published before each login; reset on logout. */
object CursorHolder {
    val cursorData = AtomicReference(CursorData())
}
