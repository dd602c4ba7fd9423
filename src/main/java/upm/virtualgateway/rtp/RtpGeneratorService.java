/*
 * Sends generated RTP toward a remote endpoint: each ToneGenerator owns an allocated RTP/RTCP
 * channel pair and plays queued DTMF tones as telephone-event packets, with an AMR comfort-noise
 * packet between tones. init() must run first, as it opens the shared selector the generators
 * register with, starts a thread that drains and logs anything received, and schedules a 20 ms
 * timer task. Each tick walks the generators added by start(), advancing their sequence number,
 * timestamp and tone state. generate() and playMenu() only add tones to a queue that the tick
 * consumes, and close() removes the generator and releases its ports.
 */
package upm.virtualgateway.rtp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Deque;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import upm.virtualgateway.ims.dtmf.DtmfCommandParser;
import upm.virtualgateway.sip.sdp.MediaCodec;
import upm.virtualgateway.sip.sdp.MediaStructure;

@Service("rtp-generator")
@Qualifier("rtp-generator")
public class RtpGeneratorService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());


    private Selector selector;
    private Thread thread;
    /**
     * Cleared by release() so the networking loop stops.
     */
    private boolean running = false;
    /**
     * Sent unchanged in every comfort-noise packet, under the generator's payloadType.
     */
    private static final byte[] AMR_COMFORT_NOISE_RTP_PAYLOAD = {0x74, 0x49, (byte)0xB1, (byte)0xE0, (byte)0xDA, 0x07, (byte)0x80};
    /**
     * Timestamp units per tick: the 8000 Hz clock times the 20 ms tick gives 160.
     */
    private static final int RTP_SAMPLES_IN_TICK = 160;
    private static final int RTP_TICK_INTERVAL = 20;
    /**
     * 8000/1000*160 = 1280, so while idle a noise packet goes out whenever the timestamp reaches a
     * multiple of 1280, which is every eighth tick (160 ms) from a zero start.
     */
    private static final int RTP_SAMPLES_IN_NOISE = 8000/1000*RTP_SAMPLES_IN_TICK;

    @PostConstruct
    public void init() {

        try {
            selector = Selector.open();
        } catch (IOException ex) {
            logger.error("Cannot initialize selector.", ex);
            throw new RuntimeException(ex);
        }

        // Only drains incoming RTP/RTCP; nothing received reaches the generators.
        thread = new Thread(this::doNetworking, "RTP Proxy service");

        // Set before the thread starts so the loop does not exit on its first check.
        running = true;
        thread.start();
        // The first tick runs at once and then every 20 ms; fixed-rate scheduling catches up after
        // a late tick instead of drifting.
        timer.scheduleAtFixedRate(rtpGeneratingTimerTask, 0, RTP_TICK_INTERVAL);
    }


    private final Timer timer = new Timer();
    /**
     * Generators the timer ticks; a concurrent key set lets start() and close() change it while a
     * tick iterates.
     */
    private final Set<ToneGenerator> toneGenerators = ConcurrentHashMap.newKeySet();
    private TimerTask rtpGeneratingTimerTask  = new TimerTask() {
        @Override
        public void run() {
            // The catch-all keeps the task alive: a java.util.Timer whose task throws stops
            // running all of its tasks.
            try {
            for (ToneGenerator generator : toneGenerators) {
                // close() may clear the channels while this tick runs; a closed generator is
                // skipped, and a send on its closed channel fails for it alone.
                RtpChannelsAllocationService.RtpChannels rtpChannels = generator.rtpChannels;
                if (rtpChannels == null) continue;
                // A tone is sent if one is playing, or if one is queued and no noise packet is
                // pending, so after each tone the next one waits for a noise packet.
                if (generator.currentPlayingTone != null || (!generator.needNoise && !generator.toneSequence.isEmpty())) {
                    boolean marker = false;

                    // Every telephone-event packet, the end repeats included, takes a new sequence
                    // number, while the timestamp stays at the tone's start.
                    generator.sequenceNumber++;

                    if (generator.currentPlayingTone == null) {
                        // Set before the tone leaves the queue, so playMenu never sees an empty
                        // queue while a tone is still to be played.
                        generator.currentPlayingTone = generator.toneSequence.peek();
                        generator.toneSequence.pop();
                        // The marker is set only on the first packet of each tone.
                        marker = true;
                    }
                    byte endBitAndVolume;
                    byte payload[];
                    RtpPacket packet = new RtpPacket(true);
                    // endEventCounter 0 means the tone is still running, and each packet adds one
                    // tick to its length.
                    if (generator.endEventCounter == 0) {
                        generator.playingToneTs += RTP_SAMPLES_IN_TICK;
                        generator.playingToneDuration += RTP_TICK_INTERVAL;

                        if (generator.playingToneDuration >= generator.currentPlayingTone.duration)
                            generator.endEventCounter = 1;

                        // Once the summed tick time reaches the tone's duration, the 0x80 bit of
                        // this byte is set; for a 300 ms tone this happens on the 15th packet.
                        endBitAndVolume = (byte) (generator.endEventCounter == 0 ? 0x09 : 0x89);

                        // The duration field carries only the low 16 bits of playingToneTs, high
                        // byte first; 15 ticks give 2400, sent as 0x09, 0x60.
                        byte d1 = (byte)(generator.playingToneTs & 0xFF);
                        byte d2 = (byte)((generator.playingToneTs >> 8) & 0xFF);

                        payload = new byte[]{generator.currentPlayingTone.getToneByte(), endBitAndVolume, d2, d1};

                        packet.wrap(marker, generator.telephoneEventPayloadType, generator.sequenceNumber, generator.timestamp, generator.ssrc, payload, 0, payload.length);
                    } else {
                        // The final packet is repeated with the same duration; since the end is
                        // flagged at counter 1, counters 2 and 3 send two repeats, so each tone
                        // ends with three flagged packets before its state resets.
                        generator.endEventCounter++;
                        endBitAndVolume = (byte) 0x89;
                        byte d1 = (byte)(generator.playingToneTs & 0xFF);
                        byte d2 = (byte)((generator.playingToneTs >> 8) & 0xFF);

                        payload = new byte[]{generator.currentPlayingTone.getToneByte(), endBitAndVolume, d2, d1};

                        packet.wrap(marker, generator.telephoneEventPayloadType, generator.sequenceNumber, generator.timestamp, generator.ssrc, payload, 0, payload.length);

                        if (generator.endEventCounter >= 3) generator.endCurrentToneGenerating();
                    }

                    try {
                        if (logger.isTraceEnabled()) {
                            HexFormat hex = HexFormat.of();
                            String payloadHex = hex.formatHex(payload);
                            logger.trace("{}: Send telephony event RTP (Payload: {}, Seq num: {}, TS: {}, Data: {}) to {}",
                                    generator.sourceRtpAddress, generator.payloadType, generator.sequenceNumber, generator.timestamp, payloadHex, generator.rtpAddress);
                        }
                        rtpChannels.rtpChannel().send(packet.getBuffer(), generator.rtpAddress);
                    } catch (IOException ex) {
                        logger.error("Cannot sent rtp to {}.", generator.rtpAddress);
                    }
                } else {
                    // Idle ticks advance the timestamp without sending, keeping it in step with
                    // elapsed time.
                    generator.timestamp+= RTP_SAMPLES_IN_TICK;
                    // After a tone the timestamp jumps by the tone's length, so noise waits for
                    // the next multiple: a 500 ms tone starting at 0 adds 4000, and the first
                    // noise then goes out at 5120, seven ticks later.
                    if (generator.timestamp % RTP_SAMPLES_IN_NOISE == 0) {
                        generator.sequenceNumber++;
                        RtpPacket packet = new RtpPacket(true);
                        packet.wrap(false, generator.payloadType, generator.sequenceNumber, generator.timestamp, generator.ssrc, AMR_COMFORT_NOISE_RTP_PAYLOAD, 0, AMR_COMFORT_NOISE_RTP_PAYLOAD.length);
                        try {
                            if (logger.isTraceEnabled()) {
                                logger.trace("{}: Send noise RTP (Payload: {}, Seq num: {}, TS: {} to {}", generator.payloadType, generator.sequenceNumber, generator.timestamp, generator.sourceRtpAddress, generator.rtpAddress);
                            }
                            rtpChannels.rtpChannel().send(packet.getBuffer(), generator.rtpAddress);
                        } catch (IOException ex) {
                            logger.error("Cannot sent rtp to {}.", generator.rtpAddress);
                        }
                        // Clearing the flag lets the next queued tone start on a later tick.
                        generator.needNoise = false;
                    }
                }
            }
            } catch (Exception ex) {
                logger.error("Error processing rtp generator task.", ex);
            }
        }
    };



    @PreDestroy
    public void release() {
        running = false;
        try {
            // Closing the selector ends doNetworking: either select throws and the loop then sees
            // running false, or isOpen() is false and the method returns.
            selector.close();
        } catch (IOException ex) {
            logger.error("Selector closing error.", ex);
        }
        timer.cancel();
    }

    private void doNetworking () {
        ByteBuffer buffer = ByteBuffer.allocateDirect(65536);

        while (running) {
            try {
                selector.select(100);
                if (selector.isOpen()) {
                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> iter = selectedKeys.iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        if (key.isReadable()) {
                            DatagramChannel channel = (DatagramChannel) key.channel();

                            buffer.clear();

                            // Reading the datagram is what clears readiness; a readable key left
                            // unread would be selected again on every select.
                            SocketAddress from = channel.receive(buffer);
                            int count = buffer.position();
                            buffer.flip();

                            if (logger.isTraceEnabled())
                                logger.trace("Data (RTP/RTCP) from {} received {} bytes.", from, count);
                        }
                        // The selector never removes keys from the selected set itself, so each
                        // handled key is removed here.
                        iter.remove();
                    }
                }
                else return;
            } catch (Exception ex) {
                logger.error("Error in networking thread.", ex);
            }
        }
    }

    /**
     * A DTMF character with its duration in milliseconds; the tick compares the duration with
     * elapsed 20 ms steps, so even a zero duration sends one packet plus two end repeats.
     */
    public static class Tone {
        final char tone;
        final int duration;

        public Tone(char tone, int duration) {
            this.tone = tone;
            this.duration = duration;
        }

        public char getTone() {
            return tone;
        }

        public int getDuration() {
            return duration;
        }

        /**
         * Maps '0'–'9' to 0–9, '*' to 10, '#' to 11 and 'A'–'D' to 12–15 as the telephone-event
         * code; any other character gives 0x10.
         */
        public byte getToneByte() {
            if (tone >= '0' && tone <= '9') {
                return Byte.parseByte(String.valueOf(tone));
            }
            return switch (tone) {
                case '*' -> 0xA;
                case '#' -> 0xB;
                case 'A' -> 0xC;
                case 'B' -> 0xD;
                case 'C' -> 0xE;
                case 'D' -> 0xF;
                default -> 0x10;
            };
        }
    }

    public class ToneGenerator {
        /**
         * Static, so one Random and one monitor serve all generators: pauses in playMenu wait on
         * it, and any close() notifies every waiter, including the pauses of other generators.
         */
        private static final Random random = new Random(System.currentTimeMillis());

        private InetAddress bindAddress;
        private InetSocketAddress rtpAddress;

        /**
         * Volatile because close() nulls it from the caller's thread while the timer thread reads
         * it.
         */
        private volatile RtpChannelsAllocationService.RtpChannels rtpChannels;
        private InetSocketAddress sourceRtpAddress;


        private int sequenceNumber = 0;
        private long timestamp = 0;
        private long ssrc = random.nextLong(123456, Integer.MAX_VALUE);

        private int payloadType;
        private int telephoneEventPayloadType;

        private Tone currentPlayingTone;
        private int playingToneTs;
        private int playingToneDuration;
        private int endEventCounter;

        /**
         * Set when a tone ends; holds back the next tone until a noise packet has been sent.
         */
        private boolean needNoise = false;

        /**
         * Read by the menu thread on each pass; close() clears it to end that thread.
         */
        private volatile boolean playingMenu = false;

        /**
         * A concurrent deque because generate() adds from caller or menu threads while the timer
         * thread removes.
         */
        private Deque<Tone> toneSequence = new ConcurrentLinkedDeque<>();

        ToneGenerator(InetAddress bindAddress, int payloadType, int telephoneEventPayloadType) throws IOException {
            this.bindAddress = bindAddress;
            this.payloadType = payloadType;
            this.telephoneEventPayloadType = telephoneEventPayloadType;
            try {
                // Allocation and both registrations happen while holding the monitor of the
                // RtpProxyService.RtpBridgeImpl class object, so they do not interleave with other
                // code that synchronizes on it.
                synchronized(RtpProxyService.RtpBridgeImpl.class) {


                    rtpChannels = rtpChannelsAllocationService.allocateRtpChannels(bindAddress);
                    sourceRtpAddress = (InetSocketAddress) rtpChannels.rtpChannel().getLocalAddress();
                    SelectionKey key = rtpChannels.rtpChannel().register(selector, SelectionKey.OP_READ);
                    key.attach(this);
                    key = rtpChannels.rtcpChannel().register(selector, SelectionKey.OP_READ);
                    key.attach(this);
                    if (logger.isDebugEnabled())
                        logger.debug("RTP generator created, Bind Address: {}, RTP source address: {}", bindAddress, sourceRtpAddress);
                }

            } catch (IOException ex) {
                logger.error("Failed to create RTP generator, Bind Address: {}", bindAddress);
                // close() releases a pair allocated before a later step failed; if allocation
                // itself failed, rtpChannels is still null and nothing is released.
                close();
                throw ex;
            }
        }

        /**
         * playingMenu is cleared before notifyAll, so a woken pause sees it false and the menu
         * thread exits; removing the generator from the set stops further ticks before the ports
         * are freed.
         */
        public void close() {
            playingMenu = false;
            toneGenerators.remove(this);
            synchronized (random) {
                random.notifyAll();
            }

            // The null check makes a second close() a no-op for the channels.
            if (rtpChannels != null) {
                rtpChannelsAllocationService.releaseChannels(rtpChannels);
                rtpChannels = null;
            }
        }

        /**
         * Until start() the timer ignores this generator, so tones queued earlier play once it is
         * added; calling start() again only changes the destination.
         */
        public void start(InetAddress rtpAddr, int rtpPort) {
            rtpAddress = new InetSocketAddress(rtpAddr, rtpPort);
            toneGenerators.add(this);
        }


        void endCurrentToneGenerating() {
            // The next tone or noise packet continues the timestamp after the whole tone; a 300 ms
            // tone adds 2400.
            timestamp += playingToneTs;
            currentPlayingTone = null;
            playingToneTs = 0;
            playingToneDuration = 0;
            endEventCounter = 0;

            needNoise = true;
        }

        public void generate(Tone tone) {
            toneSequence.add(tone);
        }

        /**
         * Plays the menu on a new thread; while one is playing, further calls start nothing.
         * Digits are queued as 300 ms tones without waiting. Pauses wait pause()*1000 ms on the
         * shared monitor. The future completes when the list is empty and the last queued tone has
         * been sent, and the thread ends only when close() clears playingMenu.
         */
        public synchronized CompletableFuture playMenu(LinkedList<DtmfCommandParser.DtmfMenuItem> dtmfMenu) {
            CompletableFuture<Object> future = new CompletableFuture<>();
            if (!playingMenu) {
                playingMenu = true;

                new Thread(() -> {

                    try {


                        while (playingMenu) {
                            DtmfCommandParser.DtmfMenuItem item = dtmfMenu.poll();
                            if (item == null) {
                                if (toneSequence.isEmpty() && currentPlayingTone == null) {
                                    // Completes once the list and the queue are drained;
                                    // complete() on a finished future has no effect, so repeating
                                    // it while idle changes nothing.
                                    future.complete("Complete");
                                }
                                continue;
                            }

                            if (item instanceof DtmfCommandParser.DigitMenuItem digit) {
                                generate(new Tone(digit.digit(), 300));
                            }
                            else {
                                // Any item that is not a digit is cast as a pause; an item of
                                // another type throws, is logged below and ends the menu thread.
                                DtmfCommandParser.PauseMenuItem pause = (DtmfCommandParser.PauseMenuItem) item;
                                try {
                                    synchronized (random) {
                                        // wait may return early when any generator's close()
                                        // notifies; a pause of 0 gives wait(0), which lasts until
                                        // such a notify.
                                        random.wait(pause.pause()*1000);
                                    }
                                } catch(InterruptedException ignored) {}
                            }
                        }
                    }
                    catch (Exception ex) {
                        logger.error("Failed to play menu.", ex);
                    }
                }).start();
            }

            // When a menu is already playing, the returned future is not passed to any thread and
            // so is never completed.
            return future;
        }

        public InetSocketAddress getSourceRtpAddress() {
            return sourceRtpAddress;
        }

        public InetSocketAddress getRtpAddress() {
            return rtpAddress;
        }

        /**
         * Builds an SDP media description with this generator's local RTP address and port, a 20
         * ms ptime, AMR at 8000 Hz under payloadType and telephone-event under
         * telephoneEventPayloadType; it needs a successfully constructed generator for
         * sourceRtpAddress.
         */
        public MediaStructure getMediaDescription() {
            MediaStructure mediaStructure = new MediaStructure();
            mediaStructure.setUsername("SAMSUNG-IMS-UE");
            mediaStructure.setSessionName("SS VOIP");
            mediaStructure.setPtime(RTP_TICK_INTERVAL);
            mediaStructure.setMediaAddress(sourceRtpAddress.getAddress().getHostAddress());
            mediaStructure.setMediaPort(sourceRtpAddress.getPort());
            mediaStructure.addMediaCodec(new MediaCodec(payloadType, "AMR", 8000, "mode-set=0,2,4,7; mode-change-period=2; mode-change-capability=2; mode-change-neighbor=1; max-red=0"));
            mediaStructure.addMediaCodec(new MediaCodec(telephoneEventPayloadType, "telephone-event", 8000));
            return mediaStructure;
        }
    }

    /**
     * Requires init() and the allocator to be set first, because the constructor allocates ports
     * and registers with the selector.
     */
    public ToneGenerator createToneGenerator(InetAddress bindAddress, int payloadType, int telephoneEventPayloadType) throws IOException {
        return new ToneGenerator(bindAddress, payloadType, telephoneEventPayloadType);
    }

    private RtpChannelsAllocationService rtpChannelsAllocationService;

    @Autowired
    public void setRtpChannelsAllocationService(RtpChannelsAllocationService rtpChannelsAllocationService) {
        this.rtpChannelsAllocationService = rtpChannelsAllocationService;
    }

    public static void main(String[] args) throws Exception {
        RtpChannelsAllocationService allocator = new RtpChannelsAllocationService();
        RtpGeneratorService service = new RtpGeneratorService();
        service.setRtpChannelsAllocationService(allocator);
        service.init();
        ToneGenerator g = service.createToneGenerator(InetAddress.getByName("0.0.0.0"), 96, 101);
        g.start(InetAddress.getByName("127.0.0.1"), 5000);
        Thread.sleep(2000);
        g.generate(new Tone('0', 500));
        Thread.sleep(2000);
        g.generate(new Tone('1', 500));
        Thread.sleep(2000);
        g.generate(new Tone('2', 500));
        Thread.sleep(10000);
        g.close();
    }
}
