/*
 * Turns each transfer snapshot for one download into a TransferEvent and hands it to the listener.
 * A completed download whose file exists and is non-empty is first recorded in the
 * "ld_downloaded_file_index" SharedPreferences. The key is a SHA-256 hex digest of the output
 * scope and the URL as normalized by normalizedDownloadedIndexUrl. Once the listener has run,
 * Completed, Failed and Cancelled events remove the request id from DownloadRegistry's pending
 * collection.
 */
package com.talrorel.core.impl.transfer.download

import android.content.Context
import app.chat.failure.LDFailure
import app.sdk.core.common.transfer.event.TransferEvent
import app.sdk.core.impl.transfer.CancelledState
import app.sdk.core.impl.transfer.CompletedState
import app.sdk.core.impl.transfer.FailedState
import app.sdk.core.impl.transfer.PendingState
import app.sdk.core.impl.transfer.RunningState
import app.transfer.upload.TransferSnapshot
import app.sdk.core.impl.transfer.download.DownloadRegistry
import app.util.ContactHelper
import base.android.app.AppContext
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.transfer.model.LDFileScope
import com.talrorel.core.impl.storage.LDManagedFileScope
import java.io.File
import java.security.MessageDigest

internal class LDDownloadStartHandler(
    private val url: String,
    private val outputScope: LDFileScope,
    private val listener: (TransferEvent) -> Unit,
) : (TransferSnapshot) -> Unit {
    override fun invoke(snapshot: TransferSnapshot) {
        DownloadRegistry.apply {
            // Any state outside the five listed ones becomes a Failed event with TRANSFER_FAILED,
            // so the listener always gets exactly one event per snapshot.
            val event = when (snapshot.state) {
                PendingState -> TransferEvent.Started(snapshot.id)
                // Progress is a fraction scaled to a percent and truncated, e.g. 0.456 gives 45,
                // and values past 1.0 are clamped to 100.
                RunningState -> TransferEvent.Progress(
                    requestId = snapshot.id,
                    percent = (snapshot.progress * 100f).toInt().coerceIn(0, 100),
                    transferred = snapshot.downloaded,
                    total = snapshot.total
                )
                CompletedState -> TransferEvent.Completed(
                    requestId = snapshot.id,
                    path = snapshot.path.orEmpty(),
                    extra = snapshot.extra
                )
                FailedState -> TransferEvent.Failed(
                    requestId = snapshot.id,
                    failure = snapshot.failure
                )
                CancelledState -> TransferEvent.Cancelled(snapshot.id)
                else -> TransferEvent.Failed(
                    requestId = snapshot.id,
                    failure = LDFailure(
                        code = LDSdkError.TRANSFER_FAILED.code,
                        sdkError = LDSdkError.TRANSFER_FAILED,
                        rawMessage = ContactHelper.normalizeMessage(null),
                        detail = ContactHelper.normalizeMessage("invalid download state")
                    )
                )
            }
            if (event is TransferEvent.Completed) {
                val context = AppContext.getApp()
                // The mapping depends on declaration order, so reordering LDFileScope constants
                // would silently swap Cache and Persistent.
                val scope = when (outputScope.ordinal) {
                    0 -> LDManagedFileScope.Cache
                    1 -> LDManagedFileScope.Persistent
                    else -> throw NoWhenBranchMatchedException()
                }
                val file = File(event.path)
                // Index entry: key is the hash of scope and normalized URL, value is "<absolute path>\t<extra>".
                if (file.isFile && file.length() > 0L) {
                    val editor = context.applicationContext
                        .getSharedPreferences("ld_downloaded_file_index", Context.MODE_PRIVATE).edit()
                    val normalizedUrl = normalizedDownloadedIndexUrl(url)
                    // Including the scope name gives the same URL separate entries per scope,
                    // while URLs that differ only in signing parameters share one key and
                    // overwrite each other.
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest("${scope.name}:$normalizedUrl".toByteArray(Charsets.UTF_8))
                        .joinToString("") { byte -> "%02x".format(byte) }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor
                        .putString(
                            digest,
                            buildString {
                                append(file.absolutePath)
                                append('\t')
                                append(event.extra.orEmpty())
                            }
                        )
                        .apply()
                }
            }
            // The listener runs after the index write, so code it triggers can already look up the
            // new entry.
            listener(event)
            // Terminal events end tracking of the request.
            if (
                event is TransferEvent.Completed ||
                event is TransferEvent.Failed ||
                event is TransferEvent.Cancelled
            ) {
                // pending resolves through the DownloadRegistry receiver opened by apply, and is
                // removed only after the listener has returned.
                pending.remove(snapshot.id)
            }
        }
    }
}
