package app.sdk.im.core.transfer

/** The send manager's import of the one transfer-state vocabulary (its names are the companion's). */
typealias TransferState = app.sdk.core.impl.transfer.TransferState
