/*
 * Holds one shared coroutine scope built from CoroutineUtils' supervisor job and the IO
 * dispatcher.
 */
package app.transfer.upload

import app.transfer.model.CoroutineUtils
import app.transfer.scope.Scoped
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object UploadScope : Scoped {
    val scope: CoroutineScope =
        CoroutineUtils.createScope(CoroutineUtils.createSupervisorJob() + Dispatchers.IO)
}
