package upm.virtualgateway.rtp;

import java.io.IOException;
import java.net.InetAddress;

public interface RtpProxy {
    /**
     * Failure to set up the bridge is signalled with IOException.
     */
    RtpBridge createRtpBridge(InetAddress originatorAddress, InetAddress terminatorAddress, int rtpMethod, int rtcpMethod, InetAddress bindAddress) throws IOException;
}
