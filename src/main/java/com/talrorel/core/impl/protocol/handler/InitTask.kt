package com.talrorel.core.impl.protocol.handler

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** A protocol event handler: started once at bootstrap, then handed the events it accepts. */
interface InitTask {
    fun onSdkInit()
    fun accepts(event: OutgoingMessage): Boolean
    fun onProtocolEvent(event: OutgoingMessage)
}
