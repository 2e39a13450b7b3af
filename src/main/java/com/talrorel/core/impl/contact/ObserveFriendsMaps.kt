package com.talrorel.core.impl.contact

import app.client.data.local.store.friend.model.FriendRecord
import app.sdk.core.api.model.contact.FriendContext
import app.sdk.core.api.model.contact.FriendProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/** One friend's row as a public friend context (ObserveFriendRelationCollector). */
internal class ObserveFriendRelationMap(private val upstream: Flow<FriendRecord?>) : Flow<FriendContext?> {
    override suspend fun collect(collector: FlowCollector<FriendContext?>) =
        upstream.collect(ObserveFriendRelationCollector(collector))
}

/** The friend rows without the blocked ones (LDContactRepositoryFriendRelationsCollector). */
internal class ObserveFriendRelationsRecordsMap(private val upstream: Flow<List<FriendRecord>>) : Flow<List<FriendRecord>> {
    override suspend fun collect(collector: FlowCollector<List<FriendRecord>>) =
        upstream.collect(LDContactRepositoryFriendRelationsCollector(collector))
}

/** One friend's profile emissions merged with its relation row (FriendProfileCollector). */
internal class ObserveFriendRelationsMap(
    private val upstream: Flow<FriendProfile?>,
    private val record: FriendRecord,
) : Flow<FriendContext?> {
    override suspend fun collect(collector: FlowCollector<FriendContext?>) =
        upstream.collect(FriendProfileCollector(collector, record))
}

/** The friend rows the repository counts as normal friends (LDContactRepositoryFriendsCollector). */
internal class ObserveFriendsMap(
    private val upstream: Flow<List<FriendRecord>>,
    private val repository: LDContactRepository,
) : Flow<List<FriendRecord>> {
    override suspend fun collect(collector: FlowCollector<List<FriendRecord>>) =
        upstream.collect(LDContactRepositoryFriendsCollector(collector, repository))
}

/** Each friend with its latest profile, as one list (observeFriendsLatest). */
internal class ObserveFriendsInner {
    fun transform(records: List<FriendRecord>): Flow<List<FriendContext?>> = flow { observeFriendsLatest(records) }
}
