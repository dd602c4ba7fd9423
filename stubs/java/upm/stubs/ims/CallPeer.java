/*
 * Stand-in for the IMS network, not part of the gateway: the call peer part of the IMS network
 * stand-in (answers and places voice calls, sends and counts RTP, reads RFC 4733 DTMF events).
 */
package upm.stubs.ims;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the IMS network, not part of the gateway: a call peer. Answers an INVITE with 180
 * and, after call.answer.delay ms, 200 with an SDP answer on the offer's first codec (and its
 * telephone-event); calls a registered port on command with an AMR offer; sends 20 ms silence
 * frames while the call lasts, counts the RTP it receives and prints the DTMF digits of RFC 4733
 * events; hangs up on command and answers BYE, CANCEL, re-INVITE and UPDATE.
 */
final class CallPeer {
    /** One payload format of an SDP media line. */
    record Codec(int pt, String name, int clock, String fmtp) {
        boolean isTelephoneEvent() {
            return "telephone-event".equalsIgnoreCase(name);
        }
    }

    /** The audio part of an SDP body. */
    record Media(String address, int port, List<Codec> codecs) {
    }

    private static final class Call {
        final int number;
        final String callId;
        final boolean incoming;
        final String peer;
        final String toTag = ImsNetworkStandIn.newTag();
        final Rtp rtp;
        volatile Dialog dialog;
        volatile ServerTransaction inviteServerTx;
        volatile Request invite;
        volatile ClientTransaction inviteClientTx;
        volatile Codec codec;
        volatile Codec telephoneEvent;
        volatile boolean answered;
        volatile boolean ended;

        Call(int number, String callId, boolean incoming, String peer, Rtp rtp) {
            this.number = number;
            this.callId = callId;
            this.incoming = incoming;
            this.peer = peer;
            this.rtp = rtp;
        }

        @Override
        public String toString() {
            return "call #" + number + " " + (incoming ? "from " : "to ") + peer;
        }
    }

    private final ImsNetworkStandIn sip;
    private final Map<String, Call> callsById = new ConcurrentHashMap<>();
    private final AtomicInteger numbers = new AtomicInteger();

    CallPeer(ImsNetworkStandIn sip) {
        this.sip = sip;
    }

    boolean owns(String callId) {
        return callsById.containsKey(callId);
    }

    // ------------------------------------------------------------------------ incoming calls

    void handleInvite(RequestEvent event) throws Exception {
        ServerTransaction tx = sip.serverTransaction(event);
        if (tx == null) {
            return;
        }
        Request request = event.getRequest();
        String callId = ImsNetworkStandIn.callId(request);
        Call existing = callsById.get(callId);
        Media offer = parseSdp(request);
        if (existing != null) {
            // re-INVITE: take the new address, answer with the same media
            if (offer != null) {
                existing.rtp.setRemote(offer.address(), offer.port());
            }
            Response ok = sip.messages.createResponse(Response.OK, request);
            ok.addHeader(sip.contact("peer"));
            ok.setContent(sdp(existing), sip.contentType("application", "sdp"));
            sip.send(tx, ok);
            return;
        }
        String from = Registrar.uriKey(((javax.sip.header.FromHeader) request.getHeader("From")).getAddress().getURI());
        Call call = new Call(numbers.incrementAndGet(), callId, true, from, new Rtp(sip.host));
        call.inviteServerTx = tx;
        call.invite = request;
        if (offer != null) {
            call.codec = offer.codecs().stream().filter(c -> !c.isTelephoneEvent()).findFirst().orElse(null);
            call.telephoneEvent = offer.codecs().stream().filter(Codec::isTelephoneEvent).findFirst().orElse(null);
            if (call.codec == null) {
                call.rtp.close();
                ImsNetworkStandIn.print("--- call: no audio codec in the offer -> 488");
                sip.send(tx, sip.messages.createResponse(Response.NOT_ACCEPTABLE_HERE, request));
                return;
            }
            call.rtp.setRemote(offer.address(), offer.port());
        } else {
            // no offer: offer AMR in the 200, the answer comes in the ACK
            call.codec = new Codec(96, "AMR", 8000, null);
            call.telephoneEvent = new Codec(101, "telephone-event", 8000, "0-15");
        }
        call.rtp.configure(call.codec, call.telephoneEvent);
        callsById.put(callId, call);
        ImsNetworkStandIn.print("--- " + call + ": ringing, codec " + call.codec.name() + "/" + call.codec.clock()
                + " pt " + call.codec.pt() + ", RTP on " + sip.host + ":" + call.rtp.localPort());

        Response ringing = sip.messages.createResponse(Response.RINGING, request);
        ImsNetworkStandIn.setToTag(ringing, call.toTag);
        ringing.addHeader(sip.contact("peer"));
        sip.send(tx, ringing);
        call.dialog = tx.getDialog();

        long delay = Long.getLong("call.answer.delay", 1000);
        sip.timer.schedule(() -> answer(call), delay, TimeUnit.MILLISECONDS);
    }

    private void answer(Call call) {
        if (call.ended) {
            return;
        }
        try {
            Response ok = sip.messages.createResponse(Response.OK, call.invite);
            ImsNetworkStandIn.setToTag(ok, call.toTag);
            ok.addHeader(sip.contact("peer"));
            ok.setContent(sdp(call), sip.contentType("application", "sdp"));
            call.answered = true;
            sip.send(call.inviteServerTx, ok);
            call.dialog = call.inviteServerTx.getDialog();
            ImsNetworkStandIn.print("--- " + call + ": answered");
            call.rtp.startSending();
        } catch (Exception ex) {
            ImsNetworkStandIn.print("!!! cannot answer " + call + ": " + ex);
        }
    }

    void handleAck(RequestEvent event) {
        Call call = callsById.get(ImsNetworkStandIn.callId(event.getRequest()));
        if (call == null) {
            return;
        }
        Media answer = parseSdp(event.getRequest());
        if (answer != null) {
            call.rtp.setRemote(answer.address(), answer.port());
            call.rtp.startSending();
        }
        ImsNetworkStandIn.print("--- " + call + ": ACK received, call established");
    }

    void handleBye(RequestEvent event) throws Exception {
        sip.respond(event, Response.OK);
        Call call = callsById.remove(ImsNetworkStandIn.callId(event.getRequest()));
        if (call != null) {
            end(call, "hung up by the other side");
        }
    }

    void handleCancel(RequestEvent event) throws Exception {
        sip.respond(event, Response.OK);
        Call call = callsById.remove(ImsNetworkStandIn.callId(event.getRequest()));
        if (call != null && call.incoming && !call.answered && call.inviteServerTx != null) {
            call.ended = true;
            sip.send(call.inviteServerTx, sip.messages.createResponse(Response.REQUEST_TERMINATED, call.invite));
        }
        if (call != null) {
            end(call, "cancelled by the caller");
        }
    }

    void handleUpdate(RequestEvent event) throws Exception {
        ServerTransaction tx = sip.serverTransaction(event);
        if (tx == null) {
            return;
        }
        Call call = callsById.get(ImsNetworkStandIn.callId(event.getRequest()));
        Response ok = sip.messages.createResponse(Response.OK, event.getRequest());
        Media offer = parseSdp(event.getRequest());
        if (call != null && offer != null) {
            call.rtp.setRemote(offer.address(), offer.port());
            ok.setContent(sdp(call), sip.contentType("application", "sdp"));
        }
        ok.addHeader(sip.contact("peer"));
        sip.send(tx, ok);
    }

    /** OPTIONS to a number (device detection): 200 with the called device's User-Agent and X-ATT-Service. */
    void handleOptions(RequestEvent event) throws Exception {
        ServerTransaction tx = sip.serverTransaction(event);
        if (tx == null) {
            return;
        }
        Response ok = sip.messages.createResponse(Response.OK, event.getRequest());
        ok.addHeader(sip.headers.createHeader("User-Agent", System.getProperty("options.useragent", "StandIn-Phone/1.0")));
        ok.addHeader(sip.headers.createHeader("X-ATT-Service", System.getProperty("options.service", "mmtel")));
        ok.addHeader(sip.headers.createAllowHeader("INVITE, ACK, CANCEL, BYE, UPDATE, INFO, OPTIONS"));
        ok.addHeader(sip.headers.createAcceptHeader("application", "sdp"));
        ok.addHeader(sip.contact("peer"));
        sip.send(tx, ok);
    }

    // ------------------------------------------------------------------------ outgoing calls

    void call(Registrar.Registration reg, String from) throws Exception {
        Rtp rtp = new Rtp(sip.host);
        String user = from;
        SipURI fromUri = sip.addresses.createSipURI(user, sip.domain);
        fromUri.setUserParam("phone");
        Address fromAddress = sip.addresses.createAddress(fromUri);
        // as the terminating S-CSCF sends it: to the registered contact, To the dialled number
        Request invite = sip.newRequest(Request.INVITE, (javax.sip.address.URI) reg.contact.clone(), fromAddress,
                sip.addresses.createAddress("tel:+" + reg.msisdn));
        invite.setHeader(sip.contact("peer"));
        invite.addHeader(sip.headers.createHeader("P-Asserted-Identity", "<" + fromUri + ">"));
        invite.addHeader(sip.headers.createHeader("P-Called-Party-ID", "<" + reg.impu + ">"));
        invite.addHeader(sip.headers.createAllowHeader("INVITE, ACK, CANCEL, BYE, UPDATE, INFO, PRACK"));

        Call call = new Call(numbers.incrementAndGet(), ImsNetworkStandIn.callId(invite), false, reg.impu, rtp);
        call.codec = new Codec(96, "AMR", 8000, "mode-change-capability=2; max-red=0");
        call.telephoneEvent = new Codec(101, "telephone-event", 8000, "0-15");
        rtp.configure(call.codec, call.telephoneEvent);
        invite.setContent(sdp(call), sip.contentType("application", "sdp"));
        callsById.put(call.callId, call);
        ImsNetworkStandIn.print("--- " + call + " from " + from + ", RTP on " + sip.host + ":" + rtp.localPort());
        call.inviteClientTx = sip.provider.getNewClientTransaction(invite);
        call.dialog = call.inviteClientTx.getDialog();
        call.inviteClientTx.sendRequest();
        ImsNetworkStandIn.print(">>> sent INVITE " + invite.getRequestURI() + " (Call-ID " + call.callId + ")");
    }

    void handleInviteResponse(ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        Call call = callsById.get(ImsNetworkStandIn.callId(response));
        if (call == null || call.incoming) {
            return;
        }
        int code = response.getStatusCode();
        Media media = parseSdp(response);
        if (media != null) {
            call.rtp.setRemote(media.address(), media.port());
            Codec te = media.codecs().stream().filter(Codec::isTelephoneEvent).findFirst().orElse(null);
            if (te != null) {
                call.rtp.addTelephoneEvent(te.pt());
            }
        }
        if (code < 200) {
            ImsNetworkStandIn.print("--- " + call + ": " + code + " " + response.getReasonPhrase());
        } else if (code < 300) {
            Dialog dialog = event.getDialog() != null ? event.getDialog() : call.dialog;
            call.dialog = dialog;
            long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
            Request ack = dialog.createAck(cseq);
            dialog.sendAck(ack);
            ImsNetworkStandIn.print(">>> sent ACK (Call-ID " + call.callId + ")");
            if (!call.answered) {
                call.answered = true;
                ImsNetworkStandIn.print("--- " + call + ": answered");
                if (call.ended) {
                    // hung up while ringing and the 200 crossed the CANCEL
                    sendBye(call);
                } else {
                    call.rtp.startSending();
                }
            }
        } else {
            callsById.remove(call.callId);
            end(call, "failed with " + code + " " + response.getReasonPhrase());
        }
    }

    void handleInviteTimeout(ClientTransaction tx) {
        Call call = callsById.remove(ImsNetworkStandIn.callId(tx.getRequest()));
        if (call != null) {
            end(call, "no answer (timeout)");
        }
    }

    // --------------------------------------------------------------------------- hang up

    void hangUp(Integer number) throws Exception {
        List<Call> selected = new ArrayList<>();
        for (Call c : callsById.values()) {
            if (number == null || c.number == number) {
                selected.add(c);
            }
        }
        if (selected.isEmpty()) {
            ImsNetworkStandIn.print("no such call");
        }
        for (Call call : selected) {
            if (call.answered) {
                callsById.remove(call.callId);
                sendBye(call);
                end(call, "hung up here");
            } else if (!call.incoming) {
                call.ended = true;
                Request cancel = call.inviteClientTx.createCancel();
                sip.provider.getNewClientTransaction(cancel).sendRequest();
                ImsNetworkStandIn.print(">>> sent CANCEL (Call-ID " + call.callId + ")");
                callsById.remove(call.callId);
                end(call, "cancelled here");
            } else {
                call.ended = true;
                callsById.remove(call.callId);
                sip.send(call.inviteServerTx, sip.messages.createResponse(Response.DECLINE, call.invite));
                end(call, "declined here");
            }
        }
    }

    private void sendBye(Call call) throws Exception {
        Request bye = call.dialog.createRequest(Request.BYE);
        sip.send(call.dialog, bye);
    }

    private void end(Call call, String why) {
        call.ended = true;
        call.rtp.close();
        ImsNetworkStandIn.print("--- " + call + " ended (" + why + "): " + call.rtp.summary());
    }

    void printCalls() {
        if (callsById.isEmpty()) {
            ImsNetworkStandIn.print("no calls");
        }
        for (Call c : callsById.values()) {
            ImsNetworkStandIn.print(c + (c.answered ? " answered" : " not answered") + ": " + c.rtp.summary());
        }
    }

    // -------------------------------------------------------------------------------- SDP

    private String sdp(Call call) {
        Codec c = call.codec;
        Codec te = call.telephoneEvent;
        long session = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder()
                .append("v=0\r\n")
                .append("o=peer ").append(session).append(' ').append(session).append(" IN IP4 ").append(sip.host).append("\r\n")
                .append("s=-\r\n")
                .append("c=IN IP4 ").append(sip.host).append("\r\n")
                .append("t=0 0\r\n")
                .append("m=audio ").append(call.rtp.localPort()).append(" RTP/AVP ").append(c.pt())
                .append(te != null ? " " + te.pt() : "").append("\r\n")
                .append("a=rtpmap:").append(c.pt()).append(' ').append(c.name()).append('/').append(c.clock()).append("\r\n");
        if (c.fmtp() != null) {
            sb.append("a=fmtp:").append(c.pt()).append(' ').append(c.fmtp()).append("\r\n");
        }
        if (te != null) {
            sb.append("a=rtpmap:").append(te.pt()).append(" telephone-event/").append(te.clock()).append("\r\n");
            sb.append("a=fmtp:").append(te.pt()).append(' ').append(te.fmtp() != null ? te.fmtp() : "0-15").append("\r\n");
        }
        return sb.append("a=ptime:20\r\na=sendrecv\r\n").toString();
    }

    /** The first audio media of an SDP body, or null. */
    static Media parseSdp(Message message) {
        if (!ImsNetworkStandIn.contentSubType(message).endsWith("/sdp")) {
            return null;
        }
        String sessionAddress = null;
        String mediaAddress = null;
        int port = -1;
        List<Codec> codecs = new ArrayList<>();
        boolean inAudio = false;
        for (String line : new String(ImsNetworkStandIn.body(message), StandardCharsets.UTF_8).split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                if (port >= 0) {
                    break;
                }
                String[] f = line.substring(2).split("\\s+");
                inAudio = f[0].equals("audio");
                if (inAudio) {
                    port = Integer.parseInt(f[1]);
                    for (int i = 3; i < f.length; i++) {
                        int pt = Integer.parseInt(f[i]);
                        codecs.add(new Codec(pt, pt == 0 ? "PCMU" : pt == 8 ? "PCMA" : null, 8000, null));
                    }
                }
            } else if (line.startsWith("c=")) {
                String[] f = line.substring(2).split("\\s+");
                if (port < 0 && !inAudio) {
                    sessionAddress = f[2];
                } else if (inAudio) {
                    mediaAddress = f[2];
                }
            } else if (inAudio && (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))) {
                boolean rtpmap = line.startsWith("a=rtpmap:");
                String[] f = line.substring(line.indexOf(':') + 1).split("\\s+", 2);
                int pt = Integer.parseInt(f[0]);
                for (int i = 0; i < codecs.size(); i++) {
                    Codec c = codecs.get(i);
                    if (c.pt() == pt) {
                        if (rtpmap) {
                            String[] n = f[1].split("/");
                            codecs.set(i, new Codec(pt, n[0], Integer.parseInt(n[1]), c.fmtp()));
                        } else {
                            codecs.set(i, new Codec(pt, c.name(), c.clock(), f.length > 1 ? f[1] : null));
                        }
                    }
                }
            }
        }
        if (port < 0) {
            return null;
        }
        return new Media(mediaAddress != null ? mediaAddress : sessionAddress, port, codecs);
    }

    // -------------------------------------------------------------------------------- RTP

    /** One call's RTP: a socket on the stand-in's address, a 20 ms sender and a counting receiver. */
    private final class Rtp {
        private final DatagramSocket socket;
        private final Set<Integer> telephoneEvents = ConcurrentHashMap.newKeySet();
        private final AtomicLong received = new AtomicLong();
        private final AtomicLong receivedBytes = new AtomicLong();
        private final AtomicLong sent = new AtomicLong();
        private final StringBuffer digits = new StringBuffer();
        private final int ssrc = new Random().nextInt();
        private volatile InetSocketAddress remote;
        private volatile InetSocketAddress source;
        private volatile int payloadType = 96;
        private volatile int step = 160;
        private volatile byte[] silence = { (byte) 0xF7, (byte) 0xC0 };
        private volatile ScheduledFuture<?> sender;
        private long lastEventTimestamp = -1;
        private int sequence = new Random().nextInt(0x10000);
        private long timestamp = new Random().nextInt() & 0xffffffffL;

        Rtp(String host) throws SocketException {
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 0));
            } catch (java.net.UnknownHostException ex) {
                throw new SocketException(ex.getMessage());
            }
            Thread t = new Thread(this::receive, "rtp-" + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
        }

        int localPort() {
            return socket.getLocalPort();
        }

        void configure(Codec codec, Codec telephoneEvent) {
            payloadType = codec.pt();
            step = Math.max(1, codec.clock() / 50);
            String name = codec.name() == null ? "" : codec.name().toUpperCase();
            if (name.startsWith("AMR")) {
                boolean octetAligned = codec.fmtp() != null && codec.fmtp().replace(" ", "").contains("octet-align=1");
                // NO_DATA frame (FT 15) with CMR 15: octet-aligned or bandwidth-efficient
                silence = octetAligned ? new byte[] { (byte) 0xF0, (byte) 0x7C } : new byte[] { (byte) 0xF7, (byte) 0xC0 };
            } else {
                silence = new byte[step];
                byte fill = name.equals("PCMU") ? (byte) 0xFF : name.equals("PCMA") ? (byte) 0xD5 : 0;
                java.util.Arrays.fill(silence, fill);
            }
            if (telephoneEvent != null) {
                telephoneEvents.add(telephoneEvent.pt());
            }
        }

        void addTelephoneEvent(int pt) {
            telephoneEvents.add(pt);
        }

        void setRemote(String address, int port) {
            if (address != null && port > 0) {
                remote = new InetSocketAddress(address, port);
            }
        }

        synchronized void startSending() {
            if (sender == null && remote != null && !socket.isClosed()) {
                ImsNetworkStandIn.print("--- RTP: sending 20 ms silence (pt " + payloadType + ") from " + sip.host + ":"
                        + localPort() + " to " + remote);
                sender = sip.timer.scheduleAtFixedRate(this::sendOne, 0, 20, TimeUnit.MILLISECONDS);
            }
        }

        private void sendOne() {
            InetSocketAddress to = remote;
            if (to == null || socket.isClosed()) {
                return;
            }
            ByteBuffer b = ByteBuffer.allocate(12 + silence.length);
            b.put((byte) 0x80).put((byte) (payloadType & 0x7f)).putShort((short) sequence++).putInt((int) timestamp)
                    .putInt(ssrc).put(silence);
            timestamp += step;
            try {
                socket.send(new DatagramPacket(b.array(), b.capacity(), to));
                sent.incrementAndGet();
            } catch (Exception ex) {
                // closed or unreachable: the summary shows what went out
            }
        }

        private void receive() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (Exception ex) {
                    return;
                }
                if (p.getLength() < 12) {
                    continue;
                }
                if (received.getAndIncrement() == 0) {
                    source = (InetSocketAddress) p.getSocketAddress();
                    ImsNetworkStandIn.print("--- RTP: first packet from " + source + " on port " + localPort());
                }
                receivedBytes.addAndGet(p.getLength());
                int pt = buf[1] & 0x7f;
                int csrc = buf[0] & 0x0f;
                int offset = 12 + 4 * csrc;
                if ((buf[0] & 0x10) != 0 && p.getLength() >= offset + 4) {
                    offset += 4 + 4 * (((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff));
                }
                boolean isEvent = telephoneEvents.contains(pt) || (telephoneEvents.isEmpty() && pt == 101);
                if (isEvent && p.getLength() >= offset + 4) {
                    long ts = ByteBuffer.wrap(buf, 4, 4).getInt() & 0xffffffffL;
                    boolean end = (buf[offset + 1] & 0x80) != 0;
                    if (end && ts != lastEventTimestamp) {
                        lastEventTimestamp = ts;
                        int event = buf[offset] & 0xff;
                        int duration = ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
                        char digit = event < 10 ? (char) ('0' + event) : event == 10 ? '*' : event == 11 ? '#'
                                : event <= 15 ? (char) ('A' + event - 12) : '?';
                        digits.append(digit);
                        ImsNetworkStandIn.print("--- DTMF: digit " + digit + " (event " + event + ", duration " + duration
                                + " units), digits so far: " + digits);
                    }
                }
            }
        }

        synchronized void close() {
            if (sender != null) {
                sender.cancel(false);
            }
            socket.close();
        }

        String summary() {
            return "RTP received " + received.get() + " packets (" + receivedBytes.get() + " bytes)"
                    + (source != null ? " from " + source : "") + ", sent " + sent.get() + ", DTMF digits: "
                    + (digits.length() == 0 ? "none" : digits);
        }
    }
}
