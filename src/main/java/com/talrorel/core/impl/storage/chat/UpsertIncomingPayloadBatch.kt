/*
 * Applies one batch of parsed incoming history: the state store consumes it, the repository
 * records a global checkpoint for the batch, then local read state is reconciled using the same
 * history and timestamp.
 */
package com.talrorel.core.impl.storage.chat

import app.chat.history.LDParsedHistoryMessages as ParsedHistory

internal suspend fun upsertIncomingPayloadBatch(
    stateStore: LDMessageStateStore,
    parsedHistory: ParsedHistory,
    historyStateTimestamp: Long,
    repository: LDChatRepository,
    batchIndex: Int,
    batchTotal: Int,
    batchTotalCount: Long,
    batchMaxSeq: Long?,
    batchMaxTime: Long?,
) {
    stateStore.consumeHistoryState(parsedHistory, historyStateTimestamp)
    // The checkpoint is keyed by fixed global scope values, and the nullable batch maxima are
    // passed through unchanged.
    repository.upsertHistoryScopeCheckpoint(
        "global",
        "__global__",
        batchIndex,
        batchTotal,
        batchTotalCount,
        batchMaxSeq,
        batchMaxTime,
    )
    stateStore.reconcileHistoryLocalReadState(parsedHistory, historyStateTimestamp)
}
