/*
 * Creates an RtpBridge from the originator's bind and remote RTP/RTCP endpoints and the
 * terminator's bind address.
 */
package upm.virtualgateway.rtp;

import java.io.IOException;
import java.net.InetAddress;

public interface RtpProxy {
    RtpBridge createRtpBridge(InetAddress originatorBindAddress, InetAddress originatorRtpAddr, int originatorRtpPort, int originatorRtcpPort, InetAddress terminatorBindAddress) throws IOException;
}
