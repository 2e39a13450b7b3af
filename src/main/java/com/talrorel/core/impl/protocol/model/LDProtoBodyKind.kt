package com.talrorel.core.impl.protocol.model

/** The body case of an IMMessage frame (IMProtocol.IMMessage.BodyCase mapped one to one; UNKNOWN for none). */
enum class LDProtoBodyKind {
    LOGIN_REQ,
    LOGIN_RES,
    LOGOUT_REQ,
    LOGOUT_RES,
    HEARTBEAT,
    CHAT_REC,
    HISTORY_MSG_REC,
    REVOKE_REC,
    COMMAND_REC,
    HISTORY_COMMAND_REC,
    ACK_REC,
    READ_REQ,
    SYNC_REQ,
    NOTIFY_REC,
    HISTORY_NOTIFY_REC,
    PRESENCE_REC,
    UNKNOWN
}
