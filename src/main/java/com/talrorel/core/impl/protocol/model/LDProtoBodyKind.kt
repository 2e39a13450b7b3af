package com.talrorel.core.impl.protocol.model

/**
 * The body case of an IMMessage frame (IMProtocol.IMMessage.BodyCase mapped one to one; UNKNOWN for none).
 * The order is part of the contract: first-commit code dispatches on ordinal (7 chat, 8 history, 11 revoke,
 * 15 notify, 16 history notify).
 */
enum class LDProtoBodyKind {
    UNKNOWN,
    LOGIN_REQ,
    LOGIN_RES,
    LOGOUT_REQ,
    LOGOUT_RES,
    HEARTBEAT,
    ACK_REC,
    CHAT_REC,
    HISTORY_MSG_REC,
    COMMAND_REC,
    HISTORY_COMMAND_REC,
    REVOKE_REC,
    READ_REQ,
    SYNC_REQ,
    PRESENCE_REC,
    NOTIFY_REC,
    HISTORY_NOTIFY_REC
}
