/*
 * Reasons a chat message changed; ATTACHMENT is the only one defined.
 */
package com.talrorel.core.common.chat.listener

enum class LDMessageChangeReason { ATTACHMENT }
