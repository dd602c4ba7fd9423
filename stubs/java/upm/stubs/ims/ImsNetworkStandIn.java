/*
 * Stand-in for the IMS network, not part of the gateway: a P-CSCF/registrar, an SMSC, a USSD server
 * and a call peer on one loopback SIP address, for testing the gateway's IMS client.
 */
package upm.stubs.ims;

import gov.nist.javax.sip.RequestEventExt;
import gov.nist.javax.sip.ResponseEventExt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the IMS network, not part of the gateway. Listens on UDP (ims.host, ims.port,
 * default 127.0.0.1:5080) and plays P-CSCF/registrar ({@link Registrar}), SMSC ({@link Smsc}), USSD
 * server ({@link UssdServer}) and call peer ({@link CallPeer}). Prints every request and response
 * it receives and reads commands from standard input (see {@link #USAGE}).
 */
public class ImsNetworkStandIn implements SipListener {
    public static final String DEFAULT_DOMAIN = "ims.mnc001.mcc001.3gppnetwork.org";

    static final String USAGE = """
            IMS network stand-in (P-CSCF/registrar, SMSC, USSD server, call peer), commands:
              list                                   registered ports (<port> below: number, IMPU, IMSI or MSISDN)
              sms <port> <from> <text...>            deliver an SMS (SMS-DELIVER in RP-DATA)
              concat <port> <from> <text...>         deliver the text as a concatenated SMS (at least 2 parts)
              wap <port> <from> <url>                deliver a WAP push (MMS notification, 8-bit, port 2948)
              report <port> <msgRef> <status> [to]   deliver an SMS-STATUS-REPORT (status 0 = delivered, hex ok: 0x41)
              call <port> <from>                     call the port (INVITE with AMR SDP)
              calls                                  calls and their RTP counters
              bye [call]                             hang up a call (all calls without a number)
              quit
            Properties: ims.host, ims.port, ims.domain, ims.expires (cap on granted expiry), aka.key,
              sms.smsc (SMSC number), sms.reject (destination answered with RP-ERROR), sms.reject.cause,
              call.answer.delay (ms before the 200, default 1000), options.useragent and options.service
              (User-Agent and X-ATT-Service of the answer to OPTIONS, i.e. device detection)""";

    final String host;
    final int port;
    final String domain;

    SipStack sipStack;
    SipProvider provider;
    HeaderFactory headers;
    AddressFactory addresses;
    MessageFactory messages;
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);

    Registrar registrar;
    Smsc smsc;
    UssdServer ussd;
    CallPeer calls;

    public ImsNetworkStandIn(String host, int port, String domain) {
        this.host = host;
        this.port = port;
        this.domain = domain;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : System.getProperty("ims.host", "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("ims.port", 5080);
        ImsNetworkStandIn standIn = new ImsNetworkStandIn(host, port, System.getProperty("ims.domain", DEFAULT_DOMAIN));
        standIn.start();
        System.out.println(USAGE);
        standIn.commandLoop(new BufferedReader(new InputStreamReader(System.in)));
        standIn.timer.shutdownNow();
        standIn.sipStack.stop();
        System.exit(0);
    }

    public void start() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "ims-network-stand-in");
        properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", StandInStackLogger.class.getName());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "8");
        sipStack = factory.createSipStack(properties);
        headers = factory.createHeaderFactory();
        addresses = factory.createAddressFactory();
        messages = factory.createMessageFactory();
        // Only a UDP listening point is created, so requests sent over TCP get no answer, whereas
        // RFC 3261 requires every SIP element to implement both UDP and TCP.
        ListeningPoint lp = sipStack.createListeningPoint(host, port, ListeningPoint.UDP);
        provider = sipStack.createSipProvider(lp);
        provider.addSipListener(this);

        registrar = new Registrar(this);
        smsc = new Smsc(this);
        ussd = new UssdServer(this);
        calls = new CallPeer(this);
        sipStack.start();
        print("IMS network stand-in on udp " + host + ":" + port + ", domain " + domain);
    }

    // ---------------------------------------------------------------------------------- commands

    void commandLoop(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            try {
                switch (w[0].toLowerCase()) {
                    case "list" -> registrar.printList();
                    case "sms" -> smsc.deliverText(reg(w, 4), w[2], rest(line, 3), false);
                    case "concat" -> smsc.deliverText(reg(w, 4), w[2], rest(line, 3), true);
                    case "wap" -> smsc.deliverWapPush(reg(w, 4), w[2], w[3]);
                    case "report" -> smsc.deliverStatusReport(reg(w, 4), Integer.decode(w[2]), Integer.decode(w[3]),
                            w.length > 4 ? w[4] : null);
                    case "call" -> calls.call(reg(w, 3), w[2]);
                    case "calls" -> calls.printCalls();
                    case "bye" -> calls.hangUp(w.length > 1 ? Integer.parseInt(w[1]) : null);
                    case "quit", "exit" -> {
                        return;
                    }
                    case "help", "?" -> print(USAGE);
                    default -> print("unknown command: " + w[0] + " (help for the list)");
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                print("bad command: " + ex.getMessage() + " (help for the list)");
            } catch (Exception ex) {
                print("command failed: " + ex);
                ex.printStackTrace(System.out);
            }
        }
    }

    private Registrar.Registration reg(String[] w, int minWords) {
        if (w.length < minWords) {
            throw new IllegalArgumentException("too few arguments");
        }
        Registrar.Registration reg = registrar.find(w[1]);
        if (reg == null) {
            throw new IllegalArgumentException("no registered port " + w[1]);
        }
        return reg;
    }

    /** The rest of the line after the first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        if (parts.length <= n) {
            throw new IllegalArgumentException("text missing");
        }
        return parts[n];
    }

    // ---------------------------------------------------------------------------- SIP listener

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        RequestEventExt ext = (RequestEventExt) event;
        print("<<< request from " + ext.getRemoteIpAddress() + ":" + ext.getRemotePort() + "\n" + request);
        String callId = callId(request);
        try {
            switch (request.getMethod()) {
                case Request.REGISTER -> registrar.handleRegister(event, ext.getRemoteIpAddress(), ext.getRemotePort());
                case Request.MESSAGE -> smsc.handleMessage(event, ext.getRemoteIpAddress());
                case Request.INVITE -> {
                    if (ussd.owns(callId) || (!calls.owns(callId) && UssdServer.isUssdRequest(request))) {
                        ussd.handleInvite(event);
                    } else {
                        calls.handleInvite(event);
                    }
                }
                case Request.ACK -> {
                    if (ussd.owns(callId)) {
                        ussd.handleAck(event);
                    } else {
                        calls.handleAck(event);
                    }
                }
                case Request.INFO -> {
                    if (ussd.owns(callId)) {
                        ussd.handleInfo(event);
                    } else {
                        // An INFO outside a USSD session gets a bare 200 whatever its body
                        // carries; nothing looks at the content or checks that a dialog exists for
                        // it.
                        respond(event, Response.OK);
                    }
                }
                case Request.BYE -> {
                    if (ussd.owns(callId)) {
                        ussd.handleBye(event);
                    } else {
                        calls.handleBye(event);
                    }
                }
                case Request.CANCEL -> {
                    if (ussd.owns(callId)) {
                        ussd.handleCancel(event);
                    } else {
                        calls.handleCancel(event);
                    }
                }
                case Request.UPDATE -> calls.handleUpdate(event);
                case Request.OPTIONS -> calls.handleOptions(event);
                // PRACK, NOTIFY and PUBLISH get a bare 200 and are otherwise ignored: no reliable
                // provisional response is matched, no subscription is checked and no published
                // state is stored, unlike the IMS servers that handle these methods.
                case Request.PRACK, Request.NOTIFY, Request.PUBLISH -> respond(event, Response.OK);
                // Every other method gets a bare 405 with no Allow header, whereas RFC 3261
                // requires a 405 to list the supported methods in Allow.
                default -> respond(event, Response.METHOD_NOT_ALLOWED);
            }
        } catch (Exception ex) {
            print("!!! cannot handle " + request.getMethod() + ": " + ex);
            ex.printStackTrace(System.out);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ResponseEventExt ext = (ResponseEventExt) event;
        print("<<< response from " + ext.getRemoteIpAddress() + ":" + ext.getRemotePort() + "\n" + response);
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            switch (method) {
                case Request.INVITE -> calls.handleInviteResponse(event);
                case Request.MESSAGE -> smsc.handleMessageResponse(event);
                default -> {
                    // BYE, INFO, NOTIFY, CANCEL answers: printed above, nothing else to do
                }
            }
        } catch (Exception ex) {
            print("!!! cannot handle response: " + ex);
            ex.printStackTrace(System.out);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        Request request = event.isServerTransaction() ? event.getServerTransaction().getRequest()
                : event.getClientTransaction().getRequest();
        print("!!! timeout of " + request.getMethod() + " " + request.getRequestURI() + " (Call-ID " + callId(request) + ")");
        if (!event.isServerTransaction() && Request.MESSAGE.equals(request.getMethod())) {
            smsc.handleMessageTimeout(event.getClientTransaction());
        }
        if (!event.isServerTransaction() && Request.INVITE.equals(request.getMethod())) {
            calls.handleInviteTimeout(event.getClientTransaction());
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        print("!!! I/O error towards " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    // ------------------------------------------------------------------------------- helpers

    static synchronized void print(String text) {
        System.out.println(text.stripTrailing());
        System.out.flush();
    }

    static String callId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    static String hex(byte[] data) {
        return data == null ? "" : HexFormat.of().formatHex(data);
    }

    /** The server transaction of a request event (created when the stack made none), or null for a retransmission. */
    ServerTransaction serverTransaction(RequestEvent event) throws Exception {
        ServerTransaction tx = event.getServerTransaction();
        if (tx == null) {
            try {
                tx = provider.getNewServerTransaction(event.getRequest());
            } catch (TransactionAlreadyExistsException ex) {
                return null;
            }
        }
        return tx;
    }

    /** Answers a request with a bare response. */
    void respond(RequestEvent event, int code) throws Exception {
        ServerTransaction tx = serverTransaction(event);
        if (tx != null) {
            send(tx, messages.createResponse(code, event.getRequest()));
        }
    }

    void send(ServerTransaction tx, Response response) throws Exception {
        tx.sendResponse(response);
        print(">>> sent " + response.getStatusCode() + " " + response.getReasonPhrase() + " to "
                + ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod() + " (Call-ID " + callId(response) + ")");
    }

    /** Sends a request outside any dialog in a new client transaction, with the given application data. */
    ClientTransaction send(Request request, Object applicationData) throws Exception {
        ClientTransaction tx = provider.getNewClientTransaction(request);
        tx.setApplicationData(applicationData);
        tx.sendRequest();
        print(">>> sent " + request.getMethod() + " " + request.getRequestURI() + " (Call-ID " + callId(request) + ")");
        return tx;
    }

    /** Sends a request built from a dialog. */
    void send(Dialog dialog, Request request) throws Exception {
        ClientTransaction tx = provider.getNewClientTransaction(request);
        dialog.sendRequest(tx);
        print(">>> sent " + request.getMethod() + " " + request.getRequestURI() + " (Call-ID " + callId(request) + ")");
    }

    /** A new out-of-dialog request from this stand-in. */
    Request newRequest(String method, URI requestUri, Address from, Address to) throws Exception {
        List<ViaHeader> via = new ArrayList<>();
        via.add(headers.createViaHeader(host, port, ListeningPoint.UDP, null));
        Request request = messages.createRequest(requestUri, method, provider.getNewCallId(),
                headers.createCSeqHeader(1L, method), headers.createFromHeader(from, newTag()),
                headers.createToHeader(to, null), via, headers.createMaxForwardsHeader(70));
        request.addHeader(contact("ims"));
        return request;
    }

    ContactHeader contact(String user) throws ParseException {
        SipURI uri = addresses.createSipURI(user, host);
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    /** Sets the To tag of a dialog-creating response (keeps one that is already there). */
    static void setToTag(Response response, String tag) throws ParseException {
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) {
            to.setTag(tag);
        }
    }

    static String newTag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    ContentTypeHeader contentType(String type, String subType) throws ParseException {
        return headers.createContentTypeHeader(type, subType);
    }

    ExpiresHeader expires(int seconds) throws Exception {
        return headers.createExpiresHeader(seconds);
    }

    static String contentSubType(Message message) {
        ContentTypeHeader ct = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
        return ct == null ? "" : (ct.getContentType() + "/" + ct.getContentSubType()).toLowerCase();
    }

    /** The bytes of a message body, or an empty array. */
    static byte[] body(Message message) {
        byte[] raw = message.getRawContent();
        return raw == null ? new byte[0] : raw;
    }
}
