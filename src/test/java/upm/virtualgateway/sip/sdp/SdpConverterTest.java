/*
 * Unit tests wrap an SDP body in an INVITE built by the JAIN SIP message factory. They read it
 * with SdpConverter.getMediaStructure, check the address, port, ptime and codecs, and write it
 * back with getSessionDescription. The tests also check the cases that yield null.
 */
package upm.virtualgateway.sip.sdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sip.SipFactory;
import javax.sip.message.Request;

import org.junit.jupiter.api.Test;

/**
 * The SDP of a call leg read into a MediaStructure and written back, as the call bridging does.
 */
class SdpConverterTest {

    /**
     * One audio stream on port 6000 with payload types 96 (AMR) and 101 (telephone-event). The
     * fmtp, ptime, b=AS and sendrecv lines are what the round trip has to keep.
     */
    private static final String SDP = "v=0\r\no=pbx 1 2 IN IP4 127.0.0.9\r\ns=-\r\nc=IN IP4 127.0.0.9\r\n"
            + "t=0 0\r\nm=audio 6000 RTP/AVP 96 101\r\nb=AS:64\r\na=rtpmap:96 AMR/8000\r\na=fmtp:96 octet-align=1\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\na=ptime:20\r\na=sendrecv\r\n";

    /**
     * Content-Length uses body.length(), which equals the byte count only because every test body
     * is ASCII.
     */
    private static Request invite(String contentType, String body) throws Exception {
        return SipFactory.getInstance().createMessageFactory().createRequest("INVITE sip:4930777@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.9:5061;branch=z9hG4bK1\r\nFrom: <sip:pbx@127.0.0.9>;tag=1\r\n"
                + "To: <sip:4930777@127.0.0.1>\r\nCall-ID: sdp-test\r\nCSeq: 1 INVITE\r\nMax-Forwards: 70\r\n"
                + "Content-Type: " + contentType + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    @Test
    void offerIsReadAndWrittenBackWithItsCodecsAndAttributes() throws Exception {
        MediaStructure media = SdpConverter.getMediaStructure(invite("application/sdp", SDP));
        assertEquals("127.0.0.9", media.getMediaAddress());
        assertEquals(6000, media.getMediaPort());
        assertEquals(20, media.getPtime());
        // Codecs are looked up by their payload type as a string.
        assertEquals("AMR", media.getMediaCodec("96").getCodecName());
        assertEquals("telephone-event", media.getMediaCodec("101").getCodecName());

        // The port is changed before writing, so the m= line must come from the MediaStructure
        // rather than from the original text. The assert also checks that the order 96 101 is
        // kept.
        media.setMediaPort(7000);
        String written = SdpConverter.getSessionDescription(media).toString();
        assertTrue(written.contains("m=audio 7000 RTP/AVP 96 101"), written);
        assertTrue(written.contains("a=fmtp:96 octet-align=1"), written);
        assertTrue(written.contains("a=sendrecv"), written);
        assertTrue(written.contains("b=AS:64"), written);
    }

    @Test
    void ptimeThatIsNoIntegerIsSkipped() throws Exception {
        // A non-integer ptime must not fail the parse: the rest of the media, here the port, is
        // still read.
        MediaStructure media = SdpConverter.getMediaStructure(invite("application/sdp", SDP.replace("ptime:20", "ptime:20.5")));
        assertEquals(6000, media.getMediaPort());
    }

    @Test
    void bodyThatIsNotSdpGivesNoMedia() throws Exception {
        // A body whose Content-Type is not application/sdp gives null, and so does SDP whose only
        // stream is video.
        assertNull(SdpConverter.getMediaStructure(invite("text/plain", "hello")));
        assertNull(SdpConverter.getMediaStructure(invite("application/sdp", SDP.replace("m=audio", "m=video"))));
    }
}
