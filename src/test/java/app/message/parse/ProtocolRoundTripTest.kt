package app.message.parse

import android.app.Application
import app.im.protocol.encode.DefaultMessageCodec
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.common.Common.DevicePlatform
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Frames built by the encoder come out of the parser as the events the runtime routes on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProtocolRoundTripTest {

    @Test
    fun authFrameRoundTrip() {
        val events = DefaultProtocolParser.parse(DefaultMessageCodec.buildAuthMessage("tok-1"))
        assertEquals(1, events.size)
        val frame = IMMessage.parseFrom(events[0].payload)
        // A login request is not an event the client handles.
        assertEquals(LDProtocolEventType.UNKNOWN, events[0].type)
        assertEquals(frame.header.messageId, events[0].messageId)
        assertEquals(IMMessage.BodyCase.AUTH_REQUEST, frame.bodyCase)
        assertEquals("tok-1", frame.authRequest.token)
        assertEquals(DevicePlatform.MOBILE, frame.authRequest.platform)
    }
}
