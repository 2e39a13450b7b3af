package sdk.jobs.startup

import app.sdk.core.impl.message.init.InitRegistry

/** Starts the protocol-event handlers (each start is idempotent), so incoming events have their consumers. */
class ModuleBootstrap {
    init {
        InitRegistry.tasks.forEach { it.onSdkInit() }
    }
}
