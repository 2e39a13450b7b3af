package com.talrorel.core.impl.event

/** Where a local state change came from. */
enum class LDInternalDomainEventSource { HTTP_SYNC, LOCAL_API, WEBSOCKET_COMMAND, RUNTIME_TASK }
