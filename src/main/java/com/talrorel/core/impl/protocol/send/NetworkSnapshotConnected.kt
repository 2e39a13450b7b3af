package com.talrorel.core.impl.protocol.send

import app.bootstrap2.NetworkSnapshot

/** A network snapshot counts as connected while a network is available. */
internal val NetworkSnapshot.connected: Boolean
    get() = available
