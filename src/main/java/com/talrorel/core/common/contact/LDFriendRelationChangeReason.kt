/*
 * Reasons a friend relation changed; the blacklist service reports UPDATED.
 */
package com.talrorel.core.common.contact

enum class LDFriendRelationChangeReason { SYNCED, UPDATED, REMOVED }
