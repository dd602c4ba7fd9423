/*
 * Hands out pairs of bound, non-blocking UDP channels on consecutive ports, RTP on the even port
 * and RTCP on the next, from 54000 up to 54999, and takes them back. allocateRtpChannels looks for
 * a pair absent from usedPorts that also binds, records both ports and returns them in an
 * RtpChannels record. releaseChannels closes both channels and frees the ports. Both methods are
 * synchronized, so the port set is guarded by this service's monitor.
 */
package upm.virtualgateway.rtp;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("rtp-channels-allocator")
@Qualifier("rtp-channels-allocator")
public class RtpChannelsAllocationService {

    final Logger logger = LogManager.getLogger(this.getClass().getName());
    private int minPort = 54000;
    private int maxPort = 55000;

    /**
     * Ports handed out and not yet released; a port held by another process is not in this set and
     * is found only when bind fails.
     */
    Set<Integer> usedPorts = new HashSet<>();

    /**
     * Opens an IPv6 channel for an Inet6Address and an IPv4 one otherwise; non-blocking mode is
     * needed because the channels are later registered with a Selector, which rejects blocking
     * channels.
     */
    private DatagramChannel createDatagramChannel(InetAddress bindAddress, int port) throws IOException {
        DatagramChannel datagramChanel;
        if (bindAddress instanceof Inet6Address) datagramChanel = DatagramChannel.open(StandardProtocolFamily.INET6);
        else datagramChanel = DatagramChannel.open(StandardProtocolFamily.INET);

        InetSocketAddress address = new InetSocketAddress(bindAddress, port);
        try {
            datagramChanel.configureBlocking(false);
            datagramChanel.bind(address);
        } catch (IOException ex) {
            // A channel that cannot bind, for example to a port another process holds, is closed.
            datagramChanel.close();
            throw ex;
        }
        return datagramChanel;
    }

    record RtpChannels (
            int rtpPort, int rtcpPort,
            DatagramChannel rtpChannel,
            DatagramChannel rtcpChannel){
    }

    public synchronized RtpChannels allocateRtpChannels(InetAddress bindAddress) throws IOException {
        // Steps by two from minPort, so with the defaults the last pair tried is 54998/54999.
        for (int port = minPort; port < maxPort; port+=2) {
            if (usedPorts.contains(port) || usedPorts.contains(port + 1)) continue;
            int rtpPort = port;
            int rtcpPort = port+1;
            DatagramChannel rtpChannel = null, rtcpChannel = null;
            try {
                rtpChannel = createDatagramChannel(bindAddress, rtpPort);
                rtcpChannel = createDatagramChannel(bindAddress, rtcpPort);
                usedPorts.add(rtpPort);
                usedPorts.add(rtcpPort);
                return new RtpChannels(rtpPort, rtcpPort, rtpChannel, rtcpChannel);
            } catch (IOException ex) {
                try {
                    if (rtpChannel != null) rtpChannel.close();
                } catch (IOException ex1) {
                    logger.error("Failed to close RTP channel",ex1);
                }
            }
        }
        throw new IOException("Failed to allocate RTP and RTCP channels");
    }

    /**
     * Ports are freed even when closing fails, and releasing the same record twice only repeats
     * closes and removals that have no further effect.
     */
    public synchronized void releaseChannels(RtpChannels rtpChannels) {
        try {
            rtpChannels.rtpChannel().close();
        } catch (IOException ex) {
            logger.error("Error closing rtp channel.", ex);
        }
        try {
            rtpChannels.rtcpChannel().close();
        } catch (IOException ex) {
            logger.error("Error closing rtcp channel.",ex);
        }
        usedPorts.remove(rtpChannels.rtpPort());
        usedPorts.remove(rtpChannels.rtcpPort());
    }
}
