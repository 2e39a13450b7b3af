/*
 * The two notification scope values, All and Friend.
 */
package com.talrorel.core.common.contact.model

enum class LDNotificationScope { All, Friend }
