package upm.virtualgateway.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The RTP and RTCP port pairs that the call bridges and the tone generators take.
 */
class RtpChannelsAllocationServiceTest {

    @Test
    void portsHeldByAnotherProcessAreSkippedWithoutLeakingTheirChannels() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        RtpChannelsAllocationService allocator = new RtpChannelsAllocationService();
        allocator.releaseChannels(allocator.allocateRtpChannels(loopback));
        int descriptors = new File("/proc/self/fd").list().length;
        List<DatagramSocket> held = new ArrayList<>();
        for (int port = 54000; port < 54040; port += 2) {
            held.add(new DatagramSocket(new InetSocketAddress(loopback, port)));
        }
        RtpChannelsAllocationService.RtpChannels channels = allocator.allocateRtpChannels(loopback);
        assertEquals(54040, channels.rtpPort());
        allocator.releaseChannels(channels);
        held.forEach(DatagramSocket::close);
        // one descriptor left per refused port before; a few may come and go on other threads
        assertTrue(new File("/proc/self/fd").list().length - descriptors < 10);
    }
}
