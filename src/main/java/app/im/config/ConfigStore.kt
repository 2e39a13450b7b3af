package app.im.config

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.ClientConfig
import java.util.concurrent.atomic.AtomicReference

/** The client config sent with each auth request. */
object ConfigStore {
    val configRef: AtomicReference<ClientConfig> = AtomicReference(ClientConfig.getDefaultInstance())
}
