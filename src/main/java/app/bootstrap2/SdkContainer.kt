/*
 * Holds the app container once it is set; reading current before then throws instead of returning
 * null.
 */
package app.bootstrap2

import app.sdk.core.impl.bootstrap.AppContainer
import java.util.concurrent.atomic.AtomicReference

object SdkContainer {
    val containerRef = AtomicReference<AppContainer?>(null)

    val current: AppContainer
        get() = containerRef.get() ?: throw IllegalStateException("LDClient container is not ready")
}
