package com.talrorel.core.impl.contact

import app.common.contact.isInvalidContactUserId
import app.sdk.core.api.model.contact.FriendContext
import app.client.data.local.store.friend.model.FriendRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Combines each valid account-local friend with its latest profile-cache row.
 */
internal class ObserveFriendRelationsInnerFlatMap {

    /**
     * Combines account-local friend rows with nullable profile-cache rows.
     *
     * @param records Account-local friend records.
     * @return Cold stream of merged friend relation records.
     */
    fun transform(
        records: List<FriendRecord>,
    ): Flow<List<FriendContext?>> {
        // Rows flagged by isInvalidContactUserId are removed before any profile flow is opened for
        // them.
        val normalizedRecords = records.filterNot { record ->
            record.isInvalidContactUserId
        }

        // combine over zero flows emits nothing, so an empty row set would never produce a list;
        // one empty list is emitted explicitly instead.
        return if (normalizedRecords.isEmpty()) {
            flowOf(emptyList())
        } else {
            // One profile flow per remaining row, in row order, so the combined list lines up with
            // the filtered rows.
            normalizedRecords
                .map<FriendRecord, Flow<FriendContext?>> { record ->
                    LDUserProfileManagerImpl
                        .observeProfile(record.friendAccountId)
                        .let { profileFlow ->
                            ObserveFriendRelationsMap(profileFlow, record)
                        }
                }
                .toTypedArray()
                .let { flows ->
                    FriendRelationsCombineFlow(flows)
                }
        }
    }
}
