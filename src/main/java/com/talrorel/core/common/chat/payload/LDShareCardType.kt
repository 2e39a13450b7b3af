/*
 * Kinds of share card carried by LDShareCardPayload; User is the only one defined.
 */
package com.talrorel.core.common.chat.payload

enum class LDShareCardType { User }
