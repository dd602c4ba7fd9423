/*
 * Relays UDP traffic for media sessions: each bridge owns two channel pairs, one per leg, and
 * forwards every datagram arriving on one leg out through the matching channel of the other leg.
 * All bridges register their four channels with one shared selector, and each selection key
 * carries its bridge as the attachment. A single background thread started by init waits on that
 * selector, reads each datagram, and sends it toward the remote address stored in the bridge.
 * Before sending, packets headed for the terminator's RTP address can have their RTP payload type
 * rewritten from the bridge's remap table. init must run before any bridge is created, because the
 * bridge constructor registers with the selector.
 */
package upm.virtualgateway.rtp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("rtp-proxy")
@Qualifier(value = "rtp-proxy")
public class RtpProxyService implements RtpProxy {

    final Logger logger = LogManager.getLogger(getClass().getName());

    /**
     * Shared between bridge constructors, which register channels on it, and the networking
     * thread, which waits on it.
     */
    private Selector selector;
    private Thread thread;

    /**
     * Set before the thread starts so the loop does not exit at once, and cleared by release to
     * end the loop.
     */
    private boolean running = false;

    @Autowired
    private RtpChannelsAllocationService rtpChannelsAllocationService;

    /**
     * Opens the selector and then starts the relay thread; a failure to open is rethrown
     * unchecked, so the bean cannot finish initializing.
     */
    @PostConstruct
    public void init() {
        try {
            selector = Selector.open();
        } catch (final IOException ex) {
            logger.error("Cannot initialize selector.", ex);
            throw new RuntimeException(ex);
        }
        thread = new Thread(() -> {
            doNetworking();
        }, "RTP Proxy service");
        running = true;
        thread.start();
    }

    /**
     * Clearing the flag ends the loop within one select timeout; closing the selector makes the
     * isOpen check break the loop even sooner.
     */
    @PreDestroy
    public void release() {
        running = false;
        try {
            selector.close();
        } catch (IOException ex) {
            logger.error("Selector closing error.", ex);
        }
    }

    /**
     * 65 KiB is larger than the biggest possible UDP payload (65,507 bytes), so receive never has
     * to cut off a datagram.
     */
    private static final int DEFAULT_BUFFER_SIZE = 65 * 1024;

    private void doNetworking() {

        // One direct buffer is reused for every datagram, and a heap array serves as the scratch
        // copy in which the payload-type byte is edited.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
        final byte[] remapBuffer = new byte[DEFAULT_BUFFER_SIZE];

        while (running) {
            try {
                // The 100 ms timeout lets the loop recheck running even when no packets arrive.
                selector.select(100);
                if (!selector.isOpen()) {
                    break;
                }

                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> iter = selectedKeys.iterator();
                while (iter.hasNext()) {
                    final SelectionKey key = iter.next();
                    try {
                        if (key.isReadable()) {
                            // The attachment is the bridge whose constructor registered this
                            // channel.
                            final RtpBridgeImpl bridge = (RtpBridgeImpl) key.attachment();

                            final DatagramChannel channel = (DatagramChannel) key.channel();
                            DatagramChannel targetChannel = null;
                            InetSocketAddress targetAddress = null;
                            // Identity checks pick the direction: originator RTP goes to the
                            // terminator RTP address, originator RTCP to the terminator RTCP
                            // address, and the reverse for the terminator's two channels. The
                            // outbound channel always belongs to the other leg, so packets leave
                            // from that leg's local port.
                            if (channel == bridge.originatorRtpChannels.rtpChannel()) {
                                targetChannel = bridge.terminatorRtpChannels.rtpChannel();
                                targetAddress = bridge.terminatorRtpAddress;
                            } else if (channel == bridge.originatorRtpChannels.rtcpChannel()) {
                                targetChannel = bridge.terminatorRtpChannels.rtcpChannel();
                                targetAddress = bridge.terminatorRtcpAddress;
                            } else if (channel == bridge.terminatorRtpChannels.rtpChannel()) {
                                targetChannel = bridge.originatorRtpChannels.rtpChannel();
                                targetAddress = bridge.originatorRtpAddress;
                            } else if (channel == bridge.terminatorRtpChannels.rtcpChannel()) {
                                targetChannel = bridge.originatorRtpChannels.rtcpChannel();
                                targetAddress = bridge.originatorRtcpAddress;
                            } else {
                                logger.error("Unknown channel, never should be here.");
                            }

                            // While the terminator addresses are still unset, packets from the
                            // originator are not received and stay queued on the channel until
                            // setTerminatorRtpAddress supplies a destination.
                            if (targetChannel != null && targetAddress != null) {
                                buffer.clear();
                                // receive writes from position 0, so position afterwards equals
                                // the datagram length; the sender address is used only in log
                                // messages.
                                SocketAddress from = channel.receive(buffer);
                                int count = buffer.position();

                                // Only originator-to-terminator RTP packets are rewritten, and
                                // only when the remap table has entries; RTCP and
                                // terminator-to-originator traffic always pass through unchanged.
                                if (targetChannel == bridge.terminatorRtpChannels.rtpChannel()
                                        && !bridge.getRtpReMap().isEmpty()) {

                                    if (logger.isTraceEnabled()) {
                                        logger.trace("RTP remap configured {} to {} -> {} to {}, {} bytes.", from, channel
                                                .getLocalAddress(), targetChannel
                                                        .getLocalAddress(), targetAddress, count);
                                    }
                                    buffer.flip();
                                    buffer.get(remapBuffer, 0, count);
                                    // In an RTP header, byte 1 holds the marker bit in its top bit
                                    // and the payload type in its low 7 bits. For example, 0xE0
                                    // gives marker 1 and payload type 96.
                                    final int payloadType = remapBuffer[1] & 0x7f;
                                    final Integer remapPayloadType = bridge.getRtpReMap()
                                            .get(payloadType);
                                    if (remapPayloadType != null
                                            && remapPayloadType != payloadType) {
                                        // Keeps the original marker bit and swaps in the new type:
                                        // remapping 96 to 101 turns 0xE0 into 101 | 0x80 = 0xE5.
                                        remapBuffer[1] = (byte) (remapPayloadType
                                                | (remapBuffer[1] & 0x80));
                                        if (logger.isTraceEnabled()) {
                                            logger.trace(
                                                    "RTP remap from {} to {} -> {} to {}, {} bytes. {} -> {}",
                                                    from, channel.getLocalAddress(), targetChannel.getLocalAddress(),
                                                    targetAddress, count, payloadType, remapPayloadType);
                                        }

                                    } else {
                                        if (logger.isTraceEnabled()) {
                                            logger.trace(
                                                    "RTP no remap necessary {} to {} -> {} to {}, {} bytes. {} -> {}",
                                                    from, channel.getLocalAddress(), targetChannel.getLocalAddress(),
                                                    targetAddress, count, payloadType, remapPayloadType);
                                        }
                                    }

                                    // Copies the possibly edited bytes back so the buffer again
                                    // holds exactly count bytes at positions 0 to count.
                                    buffer.clear();
                                    buffer.put(remapBuffer, 0, count);
                                }

                                // flip sets the limit to the received length and the position to
                                // 0, so send transmits just this datagram.
                                buffer.flip();
                                // The channels are non-blocking, as selector registration
                                // requires, so send writes the whole datagram or nothing when the
                                // socket has no room.
                                targetChannel.send(buffer, targetAddress);
                                if (logger.isTraceEnabled()) {
                                    logger.trace("UDP from {} to {} -> {} to {}, {} bytes.", from, channel
                                            .getLocalAddress(), targetChannel
                                                    .getLocalAddress(), targetAddress, count);
                                }

                            }
                        }

                    } catch (CancelledKeyException ckex) {
                        // key was cancelled while processing; skip it
                    }

                    // The selector never removes keys from its selected set by itself; without
                    // this call a handled key would be processed again on the next pass.
                    iter.remove();
                }
            } catch (Exception ex) {
                // Any other failure is logged and the loop keeps running, so one bad packet or
                // channel does not stop relaying for every bridge.
                logger.error("Error in networking thread.", ex);
            }
        }
    }

    /**
     * An inner class, so each bridge uses the service's selector, allocation service and logger.
     * It holds the remote addresses and the allocated channel pairs of both legs, and the
     * networking thread reads them on every packet.
     */
    public class RtpBridgeImpl implements RtpBridge {

        private InetSocketAddress originatorRtpAddress;
        private InetSocketAddress originatorRtcpAddress;
        /**
         * Both terminator addresses stay null until setTerminatorRtpAddress is called.
         */
        private InetSocketAddress terminatorRtpAddress;
        private InetSocketAddress terminatorRtcpAddress;

        private RtpChannelsAllocationService.RtpChannels originatorRtpChannels;
        private RtpChannelsAllocationService.RtpChannels terminatorRtpChannels;

        /**
         * Makes close run only once, so channels are never released twice.
         */
        private boolean closed = false;

        private final Map<String, Integer> rtpMap = new HashMap<>();
        /**
         * Maps an incoming RTP payload type to the type to send to the terminator; the networking
         * thread looks it up for each originator RTP packet.
         */
        private final Map<Integer, Integer> rtpReMap = new HashMap<>();

        /**
         * Allocates a channel pair on each bind address and registers all four channels for
         * reading, so traffic can flow as soon as the remote addresses are known.
         */
        public RtpBridgeImpl(InetAddress originatorBindAddress, InetAddress originatorRtpAddr, int originatorRtpPort,
                int originatorRtcpPort, InetAddress terminatorBindAddress) throws IOException {
            this.originatorRtpAddress = new InetSocketAddress(originatorRtpAddr, originatorRtpPort);
            this.originatorRtcpAddress = new InetSocketAddress(originatorRtpAddr, originatorRtcpPort);

            try {
                // Locking on the class object serializes allocation and registration across all
                // bridges being created at the same time.
                synchronized (RtpBridgeImpl.class) {
                    originatorRtpChannels = rtpChannelsAllocationService.allocateRtpChannels(originatorBindAddress);
                    terminatorRtpChannels = rtpChannelsAllocationService.allocateRtpChannels(terminatorBindAddress);
                    SelectionKey key = originatorRtpChannels.rtpChannel().register(selector,
                            SelectionKey.OP_READ);
                    // Attaching the bridge lets the networking thread find the routing data
                    // straight from the key without a lookup.
                    key.attach(this);
                    key = originatorRtpChannels.rtcpChannel().register(selector,
                            SelectionKey.OP_READ);
                    key.attach(this);
                    key = terminatorRtpChannels.rtpChannel().register(selector,
                            SelectionKey.OP_READ);
                    key.attach(this);
                    key = terminatorRtpChannels.rtcpChannel().register(selector, SelectionKey.OP_READ);
                    key.attach(this);

                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "RTP bridge created {}, originator remote {}, local {} -> terminator local {}, remote {}",
                                this.hashCode(), originatorRtpAddress,
                                originatorRtpChannels.rtpChannel().getLocalAddress(),
                                terminatorRtpChannels.rtpChannel().getLocalAddress(), terminatorRtpAddress);
                    }
                }
            } catch (IOException ex) {
                // On failure, close releases whichever pairs were already allocated (a null pair
                // is skipped), and the original exception is then rethrown to the caller.
                logger.error("Failed to create RTP bridge. Bind address: {}, originator address{}:{}",
                        originatorBindAddress, originatorRtpAddr, originatorRtpPort);
                close();
                throw ex;
            }
        }

        /**
         * Replaces both terminator addresses; the networking thread uses them from the next
         * datagram onward.
         */
        @Override
        public void setTerminatorRtpAddress(InetAddress terminatorRtpAddr, int terminatorRtpPort,
                int terminatorRtcpPort) {
            this.terminatorRtpAddress = new InetSocketAddress(terminatorRtpAddr, terminatorRtpPort);
            this.terminatorRtcpAddress = new InetSocketAddress(terminatorRtpAddr, terminatorRtcpPort);
        }

        /**
         * Lets the originator's remote addresses be changed after construction, for example when
         * the originator's media endpoint moves.
         */
        @Override
        public void setOriginatorRtpAddress(InetAddress originatorRtpAddr, int originatorRtpPort,
                int originatorRtcpPort) {
            this.originatorRtpAddress = new InetSocketAddress(originatorRtpAddr, originatorRtpPort);
            this.originatorRtcpAddress = new InetSocketAddress(originatorRtpAddr, originatorRtcpPort);
        }

        /**
         * Synchronized and idempotent: a second call, or a call from the constructor's failure
         * path followed by the owner, returns without releasing again.
         */
        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            if (originatorRtpChannels != null) {
                rtpChannelsAllocationService.releaseChannels(originatorRtpChannels);
            }
            if (terminatorRtpChannels != null) {
                rtpChannelsAllocationService.releaseChannels(terminatorRtpChannels);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("RTP bridge closed {}", this.hashCode());
            }
            closed = true;
        }

        @Override
        public InetSocketAddress getOriginatorRtpAddress() {
            return originatorRtpAddress;
        }

        @Override
        public InetSocketAddress getOriginatorRtcpAddress() {
            return originatorRtcpAddress;
        }

        @Override
        public InetSocketAddress getTerminatorRtpAddress() {
            return terminatorRtpAddress;
        }

        @Override
        public InetSocketAddress getTerminatorRtcpAddress() {
            return terminatorRtcpAddress;
        }

        /**
         * Returns null instead of throwing when the local address cannot be read, for example
         * after the channel has been closed or when the pair was never allocated.
         */
        @Override
        public InetSocketAddress getOriginatorRtpLocalAddress() {
            try {
                return (InetSocketAddress) originatorRtpChannels.rtpChannel().getLocalAddress();
            } catch (Exception ex) {
                logger.warn("Cannot get originator local rtp address.", ex);
            }
            return null;
        }

        @Override
        public InetSocketAddress getOriginatorRtcpLocalAddress() {
            try {
                return (InetSocketAddress) originatorRtpChannels.rtcpChannel().getLocalAddress();
            } catch (Exception ex) {
                logger.warn("Cannot get originator local rtcp address.", ex);
            }
            return null;
        }

        @Override
        public InetSocketAddress getTerminatorRtpLocalAddress() {
            try {
                return (InetSocketAddress) terminatorRtpChannels.rtpChannel().getLocalAddress();
            } catch (Exception ex) {
                logger.warn("Cannot get terminator local rtp address.", ex);
            }
            return null;
        }

        @Override
        public InetSocketAddress getTerminatorRtcpLocalAddress() {
            try {
                return (InetSocketAddress) terminatorRtpChannels.rtcpChannel().getLocalAddress();
            } catch (Exception ex) {
                logger.warn("Cannot get terminator local rtcp address.", ex);
            }
            return null;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public Map<String, Integer> getRtpMap() {
            // Returns the live map itself, so callers fill it in directly.
            return rtpMap;
        }

        @Override
        public Map<Integer, Integer> getRtpReMap() {
            // Returns the live map itself; entries added by callers are seen by the networking
            // thread on later packets.
            return rtpReMap;
        }

    }

    /**
     * Needs init to have opened the selector; any IOException from allocation or registration
     * reaches the caller after partial allocations are released.
     */
    @Override
    public RtpBridge createRtpBridge(InetAddress originatorBindAddress,
            InetAddress originatorRtpAddr, int originatorRtpPort, int originatorRtcpPort,
            InetAddress terminatorBindAddress) throws IOException {
        return new RtpBridgeImpl(originatorBindAddress, originatorRtpAddr, originatorRtpPort,
                originatorRtcpPort, terminatorBindAddress);
    }

}
