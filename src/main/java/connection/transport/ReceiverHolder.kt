package connection.transport

/** The transport senders use; app.bootstrap2.start() sets it to ConnectionTransport. */
object ReceiverHolder {
    lateinit var transport: Transport
}
