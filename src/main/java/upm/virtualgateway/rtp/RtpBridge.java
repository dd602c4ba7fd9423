/*
 * Declares a two-leg RTP relay: for the originator and terminator legs it exposes the remote and
 * local RTP and RTCP socket addresses, lets each leg's remote address be set, and can be closed
 * and asked whether it is closed.
 */
package upm.virtualgateway.rtp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

public interface RtpBridge {
    InetSocketAddress getOriginatorRtpAddress();
    InetSocketAddress getOriginatorRtcpAddress();
    InetSocketAddress getTerminatorRtpAddress();
    InetSocketAddress getTerminatorRtcpAddress();

    InetSocketAddress getOriginatorRtpLocalAddress();
    InetSocketAddress getOriginatorRtcpLocalAddress();
    InetSocketAddress getTerminatorRtpLocalAddress();
    InetSocketAddress getTerminatorRtcpLocalAddress();

    void setTerminatorRtpAddress(InetAddress ip, int rtpPort, int rtcpPort);
    void setOriginatorRtpAddress(InetAddress ip, int rtpPort, int rtcpPort);

    void close();

    boolean isClosed();

    Map<String, Integer> getRtpMap();

    Map<Integer, Integer> getRtpReMap();
}
