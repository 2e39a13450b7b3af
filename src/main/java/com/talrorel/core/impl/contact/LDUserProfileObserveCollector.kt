/*
 * Adapts a collector of stored ContactProfile rows into one of FriendProfile values, mapping each
 * non-null row with toFriendProfile and passing null through unchanged.
 */
package com.talrorel.core.impl.contact

import kotlinx.coroutines.flow.FlowCollector
import app.sdk.core.api.model.contact.FriendProfile
import sdk.im.client.core.storage.db.contact.entity.ContactProfile
import sdk.mapping.contact.toFriendProfile

private class LDUserProfileObserveCollector(
    private val downstream: FlowCollector<FriendProfile?>,
) : FlowCollector<ContactProfile?> {
    override suspend fun emit(value: ContactProfile?) {
        downstream.emit(value?.toFriendProfile())
    }
}
