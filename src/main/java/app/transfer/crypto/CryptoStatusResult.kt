package app.transfer.crypto

import com.talrorel.core.common.transfer.crypto.LDTransferCryptoStatus
import java.io.File

/** What FileCrypto.transformFile did: the status, both files, the key (null for plain files) and both sizes. */
data class CryptoStatusResult(
    val status: LDTransferCryptoStatus,
    val input: File,
    val output: File,
    val key: Long?,
    val originalSize: Long,
    val outputSize: Long,
)

typealias FileTransformResult = CryptoStatusResult
