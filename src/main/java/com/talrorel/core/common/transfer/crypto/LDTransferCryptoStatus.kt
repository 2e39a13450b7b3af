/*
 * Whether transferred content was plain or has been decrypted.
 */
package com.talrorel.core.common.transfer.crypto

enum class LDTransferCryptoStatus { PLAIN, DECRYPTED }
