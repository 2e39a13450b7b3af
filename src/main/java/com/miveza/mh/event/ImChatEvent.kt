package com.miveza.mh.event

/** Posted when the IM conversations changed. */
class ImChatEvent
