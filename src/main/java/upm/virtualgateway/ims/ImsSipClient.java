/*
 * Runs one port's IMS user agent as a SipListener on the shared SIP stack. initImsSipClient binds
 * the port's address, reads the SIM's identities asynchronously and starts registration. Responses
 * come back through processResponse: a 401 goes to the SIM for an AKA answer and is retried, and a
 * 2xx stores the Service-Route and schedules a refresh. SMS, USSD, voice calls and OPTIONS then
 * share the calls map keyed by Call-ID. The SIP callbacks dispatch on the request method, or on
 * the client transaction's application data. stop ends every call and unregisters, and finishStop
 * or close release the provider, after which nothing can be sent.
 */
package upm.virtualgateway.ims;

import gov.nist.javax.sip.header.SIPHeader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.virtualgateway.gw.GatewayService;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.gw.SendCallProcessingContext;
import upm.virtualgateway.ims.sms.ImsSmsListener;
import upm.virtualgateway.ims.ussd.UssdData;
import upm.virtualgateway.ims.ussd.UssdService.UssdSessionProgressCallback.SessionProgress;
import upm.virtualgateway.operator.OperatorSettings;
import upm.virtualgateway.sip.SipCallCallback.Progress;
import upm.virtualgateway.sip.SipConstants;
import upm.virtualgateway.sip.sdp.MediaStructure;
import upm.virtualgateway.sip.sdp.SdpConverter;
import upm.virtualgateway.sumux.SuMuxImsParams;
import upm.virtualgateway.utils.Executor;

/**
 * One port's IMS SIP user agent (3GPP TS 24.229) on the shared JAIN SIP stack. It has its own UDP
 * listening point on the port's IMS address and sends every request through the port's first
 * P-CSCF. It registers with IMS AKA answered by the port's SIM, sends and receives SMS over IMS
 * (TS 24.341), runs USSD sessions (TS 24.390), places and receives voice calls and asks a called
 * party's device with OPTIONS.
 */
public class ImsSipClient implements SipListener {

    private static final Logger logger = LogManager.getLogger(ImsSipClient.class.getName());

    /**
     * Used as the local listening port, in Via and Contact, and as the P-CSCF port when its
     * address names none.
     */
    private static final int SIP_PORT = 5060;
    /**
     * Expires value in every registering REGISTER, and the granted time when a 200 carries neither
     * a matching Contact expires nor an Expires header.
     */
    private static final int REGISTER_EXPIRES = 600000;
    /**
     * authAttempts counts consecutive 401s: the first three are answered, and the fourth (4 > 3)
     * fails the registration or unregistration.
     */
    private static final int MAX_AUTH_ATTEMPTS = 3;
    /**
     * Percent-encoded ICSI, for use inside the quoted parameter values of Contact and
     * Accept-Contact.
     */
    private static final String MMTEL_ICSI = "urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
    /**
     * The same ICSI unencoded, as the P-Preferred-Service value of outgoing calls.
     */
    private static final String MMTEL_SERVICE = "urn:urn-7:3gpp-service.ims.icsi.mmtel";
    /**
     * Sent as the Allow header of every request built by newRequest.
     */
    private static final String ALLOW = "INVITE, ACK, CANCEL, BYE, UPDATE, INFO, MESSAGE, OPTIONS";
    /**
     * Value of P-Access-Network-Info, added only when the operator settings ask for network
     * information headers.
     */
    private static final String ACCESS_NETWORK_INFO = "IEEE-802.11";
    /**
     * Named in Recv-Info of the USSD INVITE and in Info-Package of each USSD INFO.
     */
    private static final String USSD_INFO_PACKAGE = "g.3gpp.ussd";
    // "host", "host:port" or "[ipv6]:port"
    private static final Pattern HOST_PORT = Pattern.compile("^(\\[[^\\]]+\\]|[^:]+)(?::(\\d+))?$");
    // Application data of the client transaction of an SMS MESSAGE (not of an RP-ACK MESSAGE).
    private static final Object SMS = new Object();
    /**
     * Shared source for tags and for the starting SMS message reference.
     */
    private static final SecureRandom random = new SecureRandom();

    /** One answer of the network in a USSD session, with its text (null when it sent none). */
    public record UssdResult(SessionProgress progress, String ussd) {
    }

    private final ImsService imsService;
    private final OperatorSettings settings;
    private final Port port;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;
    private final AddressFactory addressFactory;
    /**
     * Copy-on-write, so setStatus can iterate on any thread while listeners are being added.
     */
    private final List<ImsStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    // Call-ID -> ImsOutgoingVoiceCallContext, IncomingCall or UssdSession
    private final Map<String, Object> calls = new ConcurrentHashMap<>();
    /**
     * Starts at a random value 0..255; generateMessageReference masks each value to a byte.
     */
    private final AtomicInteger messageReference = new AtomicInteger(random.nextInt(256));
    /**
     * Bumped by every successful registration, by registration failure and by stop; a scheduled
     * refresh runs only if the value it captured is still current, so older timers do nothing.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    /**
     * Read once into a local before use, so a concurrent setter cannot change it mid-handling.
     */
    private volatile ImsSmsListener smsListener;
    private volatile ImsSipStatus status = ImsSipStatus.INITIAL;

    /**
     * Null before initImsSipClient and after close; most senders check it, and registerResponse
     * ignores answers once it is null.
     */
    private volatile SipProvider provider;
    private ListeningPoint listeningPoint;
    private String ownIp;
    /**
     * ownIp with brackets added for IPv6, as Via and Contact need it.
     */
    private String ownHost;
    /**
     * Loose-route URI of the first P-CSCF; newRequest puts it as the first Route of every
     * out-of-dialog request.
     */
    private String pcscfRoute;
    /**
     * Replaced as a whole by each 2xx to REGISTER; empty until the first one.
     */
    private volatile List<Address> serviceRoutes = List.of();
    private String impi;
    private String impu;
    /**
     * The home domain from the SIM: REGISTER Request-URI, realm and host of number URIs.
     */
    private String domain;
    private int app;
    /**
     * The Call-ID and From tag are fixed in startRegistration and reused by every REGISTER,
     * including refreshes and the unregistration.
     */
    private String registerCallId;
    private String registerFromTag;
    /**
     * Incremented in newRequest for each REGISTER, so successive registrations in the same Call-ID
     * keep rising CSeqs.
     */
    private long registerCSeq;
    private int authAttempts;
    /**
     * Taken from the last challenge and echoed in the next Authorization; null when the challenge
     * had none.
     */
    private String opaque;
    /**
     * Set by the first stop only; later stops return the same future.
     */
    private CompletableFuture<Boolean> stopFuture;

    /**
     * Only the JAIN SIP factories are created here; nothing is bound or sent until
     * initImsSipClient.
     */
    public ImsSipClient(ImsService imsService, OperatorSettings settings, Port port) throws PeerUnavailableException {
        this.imsService = imsService;
        this.settings = settings;
        this.port = port;
        SipFactory sipFactory = SipFactory.getInstance();
        this.headerFactory = sipFactory.createHeaderFactory();
        this.messageFactory = sipFactory.createMessageFactory();
        this.addressFactory = sipFactory.createAddressFactory();
    }

    public void addImsStatusListener(ImsStatusListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            statusListeners.add(listener);
        }
    }

    /** Incoming SMS (and the RP-ACK/RP-ERROR of sent ones) go to this listener. */
    public void setImsSmsListener(ImsSmsListener smsListener) {
        this.smsListener = smsListener;
    }

    public ImsSipStatus getImsSipStatus() {
        return status;
    }

    public String getImsOwnIp() {
        // Before initialisation this falls back to the port's current IMS address.
        return ownIp != null ? ownIp : port.getImsOwnIp();
    }

    /** Live voice calls, both ways. */
    public int getCallsCount() {
        // Counts both outgoing (ImsOutgoingVoiceCallContext) and incoming (IncomingCall) entries,
        // but not USSD sessions.
        return (int) calls.values().stream().filter(c -> !(c instanceof UssdSession)).count();
    }

    private int countCalls(Class<?> type) {
        return (int) calls.values().stream().filter(type::isInstance).count();
    }

    /**
     * Listeners are notified on the calling thread on every call, even when the status does not
     * change.
     */
    private void setStatus(ImsSipStatus newStatus) {
        status = newStatus;
        logger.info("{}: IMS status {}", port, newStatus);
        statusListeners.forEach(l -> l.statusChanged(port.getPortId(), newStatus));
    }

    // ================= registration =================

    /**
     * Binds the port's IMS address, then reads the SIM's identities and registers. The outcome
     * reaches the status listeners.
     */
    public void initImsSipClient() throws Exception {
        ownIp = port.getImsOwnIp();
        // An IPv6 literal such as 2001:db8::1 becomes [2001:db8::1]; an IPv4 address stays as it
        // is.
        ownHost = ownIp != null && ownIp.contains(":") ? "[" + ownIp + "]" : ownIp;
        List<String> pcscfs = port.getImsPcscfIps();
        // Checked before anything is bound, so a failure here leaves no listening point behind.
        if (ownIp == null || pcscfs == null || pcscfs.isEmpty()) {
            throw new IllegalStateException("The port has no IMS address or P-CSCF");
        }
        Matcher m = HOST_PORT.matcher(pcscfs.get(0).trim());
        pcscfRoute = m.matches()
                ? "sip:" + m.group(1) + ":" + (m.group(2) != null ? m.group(2) : SIP_PORT) + ";lr"
                : "sip:[" + pcscfs.get(0).trim() + "]:" + SIP_PORT + ";lr";
        SipStack stack = imsService.getSipStackService().getSipStack();
        listeningPoint = stack.createListeningPoint(ownIp, SIP_PORT, ListeningPoint.UDP);
        // If the provider cannot be created, the listening point is deleted before rethrowing, so
        // the address and port are not left bound.
        try {
            provider = stack.createSipProvider(listeningPoint);
        } catch (Exception ex) {
            stack.deleteListeningPoint(listeningPoint);
            throw ex;
        }
        // Registers this object with the shared stack service, so events for this provider reach
        // the SipListener methods below.
        imsService.getSipStackService().addSipListener(provider, this);
        logger.info("{}: IMS client on {}:{}, P-CSCF {}", port, ownIp, SIP_PORT, pcscfRoute);
        // startRegistration proceeds only while the status is still CONNECTING.
        setStatus(ImsSipStatus.CONNECTING);

        // The SIM is read asynchronously; the callback may run on another thread after this method
        // has returned.
        imsService.getSuMuxService().imsParams(port).whenComplete((params, ex) -> {
            // Without an IMPI or a domain no REGISTER can be built, so the port is marked
            // SIM_BROKEN and registration is not attempted.
            if (ex != null || params == null || params.getImpi() == null || params.getDomain() == null) {
                logger.error("{}: Cannot read the IMS identities from the SIM", port, ex);
                setStatus(ImsSipStatus.SIM_BROKEN);
                return;
            }
            startRegistration(params);
        });
    }

    private synchronized void startRegistration(SuMuxImsParams params) {
        // Skips registration if stop ran while the SIM was being read: that closes the provider
        // and moves the status away from CONNECTING.
        if (provider == null || status != ImsSipStatus.CONNECTING) {
            return;
        }
        impi = params.getImpi();
        domain = params.getDomain();
        app = params.getApp();
        // Must follow the impi assignment, since chooseImpu compares against the IMSI part of
        // impi.
        impu = chooseImpu(params.getImpuList());
        registerCallId = provider.getNewCallId().getCallId();
        registerFromTag = newTag();
        logger.info("{}: IMPI {}, IMPU {}, domain {}", port, impi, impu, domain);
        // The first REGISTER carries no digest, or the empty one of isSkipUnsecureRegister; the
        // 401 that follows drives the AKA exchange.
        register(null);
    }

    /** The first SIP IMPU whose user part is (imsi) or is not (msisdn) the IMSI of the IMPI. */
    private String chooseImpu(List<String> impus) {
        boolean msisdn = OperatorSettings.IMPU_TYPE_MSISDN.equalsIgnoreCase(settings.getImpuType());
        // The IMSI is the user part of the IMPI before '@', or the whole IMPI when it has no '@'.
        String imsiUser = impi.contains("@") ? impi.substring(0, impi.indexOf('@')) : impi;
        // Example: impi 123@d with IMPUs [sip:123@d, sip:+456@d, tel:+456] gives sip:123@d for the
        // imsi type and sip:+456@d for msisdn. tel: IMPUs never pass the filter. With no match the
        // first IMPU is used, and with an empty list sip: plus the IMPI.
        return impus.stream()
                .filter(i -> i.startsWith("sip:") && i.substring(4).startsWith(imsiUser + "@") != msisdn)
                .findFirst()
                .orElse(impus.isEmpty() ? "sip:" + impi : impus.get(0));
    }

    /**
     * Sends a REGISTER (Expires 0 while disconnecting), with the digest when auth is given. A
     * failed registration is reported here, a failed unregistration is left to the caller.
     */
    private synchronized boolean register(EapAkaContextImpl auth) {
        // Returns false without reporting anything once the client is closed.
        if (provider == null) {
            return false;
        }
        // stop sets DISCONNECTING before calling here, which turns this REGISTER into an
        // unregistration.
        boolean unregister = status == ImsSipStatus.DISCONNECTING;
        try {
            String registrar = "sip:" + domain;
            // The To is the IMPU and the Request-URI is the domain; newRequest also increments
            // registerCSeq.
            Request request = newRequest(Request.REGISTER, registrar, impu, registerCallId, registerFromTag);
            request.addHeader(contact());
            request.addHeader(headerFactory.createExpiresHeader(unregister ? 0 : REGISTER_EXPIRES));
            request.addHeader(headerFactory.createSupportedHeader("path, gruu"));
            if (auth != null) {
                request.addHeader(authorization(auth));
            } else if (settings.isSkipUnsecureRegister()) {
                // No REGISTER without credentials: the first one names the IMPI (TS 24.229 5.1.1.2.1)
                request.addHeader(headerFactory.createHeader(AuthorizationHeader.NAME, String.format(
                        "Digest username=\"%s\", realm=\"%s\", nonce=\"\", uri=\"%s\", response=\"\"",
                        impi, domain, registrar)));
            }
            // Each REGISTER gets a new client transaction with no application data;
            // processResponse recognises it by the CSeq method.
            provider.getNewClientTransaction(request).sendRequest();
            return true;
        } catch (Exception ex) {
            logger.error("{}: Cannot send REGISTER", port, ex);
            // A registration failure is reported here; for an unregistration, stop or the
            // challenge handler act on the false result.
            if (!unregister) {
                registrationFailed();
            }
            return false;
        }
    }

    private Header authorization(EapAkaContextImpl a) throws ParseException {
        // Builds the header text by hand from the SIM's answer; the algorithm falls back to
        // AKAv1-MD5 when the context names none.
        StringBuilder sb = new StringBuilder("Digest username=\"").append(a.getUsername())
                .append("\", realm=\"").append(a.getRealm())
                .append("\", nonce=\"").append(a.getNonce())
                .append("\", uri=\"").append(a.getUri())
                .append("\", response=\"").append(a.getResponse())
                .append("\", algorithm=").append(a.getAlgorithm() != null ? a.getAlgorithm() : "AKAv1-MD5");
        if (a.getQop() != null) {
            // With qop, nc is written unquoted and cnonce quoted, as digest authentication
            // requires.
            sb.append(", qop=").append(a.getQop()).append(", nc=").append(a.getNc())
                    .append(", cnonce=\"").append(a.getCnonce()).append('"');
        }
        if (a.getAuts() != null) {
            // AKA resynchronisation token (RFC 3310), added only when the SIM's answer carries
            // one.
            sb.append(", auts=\"").append(a.getAuts()).append('"');
        }
        if (opaque != null) {
            sb.append(", opaque=\"").append(opaque).append('"');
        }
        return headerFactory.createHeader(AuthorizationHeader.NAME, sb.toString());
    }

    private void registerResponse(ResponseEvent event) throws ParseException {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        // Provisional answers, answers with no client transaction and answers arriving after close
        // are ignored.
        if (code < 200 || event.getClientTransaction() == null || provider == null) {
            return;
        }
        // Whether this answers an unregistration comes from the Expires header of the sent
        // request, not from the current status.
        boolean unregister = event.getClientTransaction().getRequest().getExpires().getExpires() == 0;
        if (code == Response.UNAUTHORIZED) {
            WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);
            // A 401 without WWW-Authenticate, or a fourth consecutive challenge, ends the attempt.
            if (challenge == null || ++authAttempts > MAX_AUTH_ATTEMPTS) {
                logger.error("{}: REGISTER refused: {}", port, challenge == null ? "no challenge" : "too many challenges");
                registerFailed(unregister);
                return;
            }
            // SuMuxService takes the digest uri from the challenge's domain parameter.
            if (challenge.getDomain() == null) {
                // Without a domain parameter the home domain is set, so the SIM side always gets a
                // digest uri.
                challenge.setDomain(domain);
            }
            // Overwritten on each challenge, so a challenge without opaque clears the one from the
            // previous challenge.
            opaque = challenge.getOpaque();
            // The SIM answers asynchronously; register is synchronized, so the retry can safely
            // run on the callback's thread.
            imsService.getSuMuxService().authenticate(port, challenge, impi, app).whenComplete((auth, ex) -> {
                if (ex != null || auth == null || auth.getResponse() == null) {
                    logger.error("{}: The SIM cannot answer the challenge", port, ex);
                    // Unregistration fails the stop future; a failed registration marks the SIM as
                    // broken.
                    if (unregister) {
                        finishStop(false);
                    } else {
                        setStatus(ImsSipStatus.SIM_BROKEN);
                    }
                    return;
                }
                // For a registration, register has already reported its own send failure; only an
                // unregistration needs finishing here.
                if (!register(auth) && unregister) {
                    finishStop(false);
                }
            });
            return;
        }
        // Any final answer other than 401 resets the challenge counter for the next exchange.
        authAttempts = 0;
        if (unregister) {
            // For an unregistration, a 2xx completes the stop future with true and any other final
            // answer completes it with false.
            finishStop(code < 300);
        } else if (code >= 300) {
            logger.error("{}: REGISTER failed with {}", port, code);
            registrationFailed();
        } else {
            List<Address> routes = new ArrayList<>();
            // Service-Route addresses are kept in header order; headers that are not parsed as
            // address headers are skipped.
            response.getHeaders("Service-Route").forEachRemaining(h -> {
                if (h instanceof HeaderAddress ha) {
                    routes.add(ha.getAddress());
                }
            });
            serviceRoutes = routes;
            int expires = grantedExpires(response);
            logger.info("{}: Registered for {} s", port, expires);
            // Only the first success notifies listeners; refreshes leave the status untouched.
            if (status != ImsSipStatus.CONNECTED) {
                setStatus(ImsSipStatus.CONNECTED);
            }
            // A new generation makes the timer of any earlier registration do nothing.
            int generation = refreshGeneration.incrementAndGet();
            // The refresh fires at three quarters of the granted time, at least 1 s: 600000 s
            // gives 450000 s, 3600 s gives 2700 s, and 1 s gives 0 raised to 1.
            CompletableFuture.delayedExecutor(Math.max(1, expires * 3L / 4), TimeUnit.SECONDS).execute(() -> {
                if (generation == refreshGeneration.get() && status == ImsSipStatus.CONNECTED) {
                    // The refresh starts without a digest; if the network challenges it again, the
                    // 401 path above answers.
                    register(null);
                }
            });
        }
    }

    /**
     * Prefers the expires parameter of the Contact bound to this client's IP; Contacts with a
     * negative value, other hosts or non-SIP URIs are skipped.
     */
    private int grantedExpires(Response response) {
        ListIterator<?> it = response.getHeaders(ContactHeader.NAME);
        while (it.hasNext()) {
            ContactHeader c = (ContactHeader) it.next();
            if (c.getExpires() >= 0 && c.getAddress().getURI() instanceof SipURI uri && ownIp.equals(uri.getHost())) {
                return c.getExpires();
            }
        }
        // Without a matching Contact, the Expires header is used, and without that the requested
        // REGISTER_EXPIRES.
        return response.getExpires() != null ? response.getExpires().getExpires() : REGISTER_EXPIRES;
    }

    private void registrationFailed() {
        // Cancels any pending refresh before reporting the failure.
        refreshGeneration.incrementAndGet();
        setStatus(ImsSipStatus.DISCONNECTED);
        // Listeners hear the DISCONNECTED status first, then connectionFailed.
        statusListeners.forEach(l -> l.connectionFailed(port.getPortId()));
    }

    private void registerFailed(boolean unregister) {
        if (unregister) {
            finishStop(false);
        } else {
            registrationFailed();
        }
    }

    /**
     * Ends the calls, unregisters and releases the listening point. The future is true when the
     * network confirmed the unregistration (wait) or the REGISTER with Expires 0 went out (no
     * wait), false when the client was not registered or the unregistration failed.
     */
    public synchronized CompletableFuture<Boolean> stop(boolean wait) {
        // stop is idempotent: later calls get the same future, even after it has completed.
        if (stopFuture != null) {
            return stopFuture;
        }
        stopFuture = new CompletableFuture<>();
        // Invalidates the pending refresh timer, so it cannot register again during or after the
        // stop.
        refreshGeneration.incrementAndGet();
        // Captured before the calls are ended; only a CONNECTED client unregisters.
        boolean registered = status == ImsSipStatus.CONNECTED;
        // Runs under this object's lock; each voice callback hears END or ERROR, and each USSD
        // future fails.
        calls.values().forEach(this::endOnStop);
        // Nothing to unregister, so the provider is released at once and the future is false.
        if (!registered || provider == null) {
            close();
            setStatus(ImsSipStatus.DISCONNECTED);
            stopFuture.complete(false);
            return stopFuture;
        }
        // Switching to DISCONNECTING makes register send Expires 0.
        setStatus(ImsSipStatus.DISCONNECTING);
        // Gives the unregistration its own allowance of challenges.
        authAttempts = 0;
        boolean sent = register(null);
        // Without waiting, or when nothing could be sent, the provider is released now. If an
        // answer still reaches this listener, registerResponse drops it because the provider is
        // null. When waiting, registerResponse or processTimeout completes the future through
        // finishStop.
        if (!wait || !sent) {
            close();
            setStatus(ImsSipStatus.DISCONNECTED);
            stopFuture.complete(sent);
        }
        return stopFuture;
    }

    private void endOnStop(Object call) {
        if (call instanceof ImsOutgoingVoiceCallContext c) {
            boolean live;
            boolean answered;
            // The flags are read under the call's lock, because response updates them while
            // holding it.
            synchronized (c) {
                live = !c.ended;
                answered = c.answered;
            }
            // Does nothing when the call has already ended; otherwise sends BYE or CANCEL, or
            // defers the CANCEL.
            c.endVoiceCall();
            // A call that was not answered yet fails rather than ends, so its caller gets a final
            // response.
            if (live) {
                c.callback.progress(answered ? Progress.END : Progress.ERROR, null,
                        answered ? null : Response.TEMPORARILY_UNAVAILABLE, c);
            }
        } else if (call instanceof IncomingCall c) {
            endIncomingCall(c.callId);
            if (c.callback != null) {
                if (c.answered) {
                    c.callback.endCall();
                } else {
                    c.callback.cancelCall();
                }
            }
        } else if (call instanceof UssdSession s) {
            ussdFailed(s, "IMS client stopped");
        }
    }

    /**
     * Ends a running SEND_CALL through its client transaction as a stop ends it: a voice call with
     * CANCEL before the answer and BYE after, a USSD session with BYE; its callback hears the end.
     * False when the call does not run here.
     */
    public boolean cancelCall(SendCallProcessingContext ctx) {
        ClientTransaction tx = ctx.getSipClientTransaction();
        // The call is found by the Call-ID of the request in the context's client transaction.
        Object call = tx != null ? calls.get(callId(tx.getRequest())) : null;
        // Incoming calls and unknown Call-IDs give false.
        if (!(call instanceof ImsOutgoingVoiceCallContext || call instanceof UssdSession)) {
            return false;
        }
        // Ending runs on the executor, so the callback hears it after this method has returned
        // true.
        Executor.getExecutor().execute(() -> endOnStop(call));
        return true;
    }

    private void finishStop(boolean unregistered) {
        // close and the status change run on the shared executor, so the calling SIP event thread
        // or SIM callback returns first.
        Executor.getExecutor().execute(() -> {
            close();
            setStatus(ImsSipStatus.DISCONNECTED);
            if (stopFuture != null) {
                stopFuture.complete(unregistered);
            }
        });
    }

    private synchronized void close() {
        SipProvider p = provider;
        if (p == null) {
            return;
        }
        // Cleared first, so concurrent senders see a closed client. The listener is removed before
        // the provider and listening point are deleted.
        provider = null;
        try {
            SipStack stack = imsService.getSipStackService().getSipStack();
            imsService.getSipStackService().removeSipListener(p);
            stack.deleteSipProvider(p);
            stack.deleteListeningPoint(listeningPoint);
        } catch (Exception ex) {
            // Release errors are only logged; the provider stays null either way.
            logger.error("{}: Cannot release the listening point", port, ex);
        }
    }

    // ================= common SIP =================

    private static String newTag() {
        // Up to eight hex digits from one random int.
        return Integer.toHexString(random.nextInt());
    }

    private static String callId(Message message) {
        // Assumes a Call-ID header, which every SIP message carries.
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    /**
     * An out-of-dialog request from the IMPU, routed through the P-CSCF (and the Service-Route
     * learnt at registration, except for REGISTER).
     */
    private Request newRequest(String method, String requestUri, String toUri, String callId, String fromTag)
            throws ParseException, InvalidArgumentException {
        // z9hG4bK is the RFC 3261 branch magic cookie, followed by the 32 hex digits of a random
        // UUID.
        ViaHeader via = headerFactory.createViaHeader(ownHost, SIP_PORT, ListeningPoint.UDP,
                "z9hG4bK" + UUID.randomUUID().toString().replace("-", ""));
        // rport (RFC 3581) asks for responses to come back to the source port the request left
        // from.
        via.setRPort();
        // Uses the given Call-ID or a new one from the provider. CSeq is the rising registerCSeq
        // for REGISTER and 1 for everything else, since each such request starts its own
        // transaction. The From carries the tag and the To none.
        Request request = messageFactory.createRequest(addressFactory.createURI(requestUri), method,
                callId != null ? headerFactory.createCallIdHeader(callId) : provider.getNewCallId(),
                headerFactory.createCSeqHeader(Request.REGISTER.equals(method) ? ++registerCSeq : 1L, method),
                headerFactory.createFromHeader(addressFactory.createAddress(impu), fromTag),
                headerFactory.createToHeader(addressFactory.createAddress(toUri), null),
                List.of(via), headerFactory.createMaxForwardsHeader(70));
        // The P-CSCF is always the first Route, so every request leaves through it.
        request.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(addressFactory.createURI(pcscfRoute))));
        // Service-Route entries follow the P-CSCF for all requests except REGISTER; before the
        // first registration the list is empty.
        if (!Request.REGISTER.equals(method)) {
            for (Address route : serviceRoutes) {
                request.addHeader(headerFactory.createRouteHeader(route));
            }
        }
        // A blank User-Agent setting adds no header.
        if (settings.getUserAgent() != null && !settings.getUserAgent().isBlank()) {
            request.addHeader(headerFactory.createHeader("User-Agent", settings.getUserAgent()));
        }
        if (settings.isUseNetworkInformationHeaders()) {
            request.addHeader(headerFactory.createHeader("P-Access-Network-Info", ACCESS_NETWORK_INFO));
        }
        request.addHeader(headerFactory.createAllowHeader(ALLOW));
        return request;
    }

    /** Contact with the IMS feature tags of SipConstants and the port's IMEI as instance id. */
    private Header contact() throws ParseException {
        String imei = port.getImei();
        // IMEI 123456789012345 gives urn:gsma:imei:12345678-901234-0: eight digits, a dash, the
        // next six, then -0. Without an IMEI of at least 14 characters, a name-based UUID of the
        // IMPI is used, which stays the same for the same IMPI.
        String instance = imei != null && imei.length() >= 14
                ? "urn:gsma:imei:" + imei.substring(0, 8) + "-" + imei.substring(8, 14) + "-0"
                : "urn:uuid:" + UUID.nameUUIDFromBytes(impi.getBytes());
        // The Contact user is the IMPI's user part, at this client's host and SIP_PORT; REGISTER,
        // INVITE, OPTIONS and 2xx answers carry it.
        return headerFactory.createHeader(ContactHeader.NAME, "<sip:" + impi.split("@")[0] + "@" + ownHost + ":" + SIP_PORT + ">"
                + ";" + SipConstants.SIP_INSTANCE_PARAM + "=\"<" + instance + ">\""
                + ";" + SipConstants.ISCI_REF_PARAM + "=\"" + MMTEL_ICSI + "\""
                + ";" + SipConstants.CSI_SMSIP_PARAM
                + ";" + SipConstants.MID_CALL_PARAM
                + ";" + SipConstants.SRVCC_ALERTING_PARAM
                + ";" + SipConstants.PS2CS_SRVCC_ORIG_PRE_ALERTING);
    }

    /** A number or URI as a Request-URI: numbers become sip:number@domain;user=phone. */
    private String numberUri(String number) {
        // +123 with domain d gives sip:+123@d;user=phone; sip: and tel: URIs are used unchanged.
        return number.startsWith("sip:") || number.startsWith("tel:") ? number
                : "sip:" + number + "@" + domain + ";user=phone";
    }

    private static String userOf(Address address) {
        // A SIP URI gives its user part, a global tel URL its number with +, and anything else the
        // whole URI text.
        URI uri = address.getURI();
        if (uri instanceof SipURI sip) {
            return sip.getUser();
        }
        if (uri instanceof TelURL tel) {
            return (tel.isGlobal() ? "+" : "") + tel.getPhoneNumber();
        }
        return uri.toString();
    }

    private static String headerValue(Message message, String name) {
        Header header = message.getHeader(name);
        // Null when the header is absent or is not a SIPHeader; otherwise its value, trimmed.
        return header instanceof SIPHeader h ? h.getHeaderValue().trim() : null;
    }

    private static boolean hasContent(Message message, String subType) {
        ContentTypeHeader type = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
        // True only with a Content-Type, a non-empty body and a matching subtype; case is ignored.
        return type != null && message.getRawContent() != null && message.getRawContent().length > 0
                && type.getContentSubType().equalsIgnoreCase(subType);
    }

    private static MediaStructure sdp(Message message) {
        // Null when the message has no SDP body.
        return hasContent(message, SipConstants.CONTENT_SUB_TYPE_SDP) ? SdpConverter.getMediaStructure(message) : null;
    }

    private void setSdp(Message message, MediaStructure media) throws ParseException {
        message.setContent(SdpConverter.getSessionDescription(media), headerFactory.createContentTypeHeader(
                SipConstants.CONTENT_TYPE_APPLICATION, SipConstants.CONTENT_SUB_TYPE_SDP));
    }

    private ServerTransaction serverTransaction(RequestEvent event) throws SipException {
        ServerTransaction st = event.getServerTransaction();
        // Reuses the stack's server transaction when it has one; otherwise a new one is created
        // for the request.
        return st != null ? st : provider.getNewServerTransaction(event.getRequest());
    }

    private void respond(RequestEvent event, int code) {
        // Send errors are logged, not thrown, so the request goes unanswered.
        try {
            serverTransaction(event).sendResponse(messageFactory.createResponse(code, event.getRequest()));
        } catch (Exception ex) {
            logger.error("{}: Cannot answer {} with {}", port, event.getRequest().getMethod(), code, ex);
        }
    }

    private void bye(Dialog dialog) {
        try {
            // Sends BYE only in a confirmed dialog of a live client; otherwise nothing is sent.
            if (dialog != null && dialog.getState() == DialogState.CONFIRMED && provider != null) {
                dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
            }
        } catch (SipException ex) {
            logger.error("{}: Cannot send BYE", port, ex);
        }
    }

    // ================= SipListener =================

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String callId = callId(request);
        logger.debug("{}: {} received, Call-ID {}", port, request.getMethod(), callId);
        try {
            // A To tag marks a request inside an existing dialog.
            boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
            Object call = calls.get(callId);
            switch (request.getMethod()) {
                case Request.INVITE, Request.UPDATE -> {
                    // A re-INVITE, or any UPDATE, changes an existing session; an INVITE without a
                    // To tag is a new incoming call.
                    if (inDialog || Request.UPDATE.equals(request.getMethod())) {
                        updateSession(event, call);
                    } else {
                        incomingInvite(event, callId);
                    }
                }
                // ACK needs no answer and changes no state here.
                case Request.ACK -> {
                }
                // The call is removed before handling, so a repeated BYE finds none and is
                // answered 481.
                case Request.BYE -> incomingBye(event, calls.remove(callId));
                case Request.CANCEL -> incomingCancel(event, callId);
                case Request.MESSAGE -> incomingMessage(event, callId);
                case Request.INFO -> {
                    // INFO is accepted only in a USSD session; it is answered 200 first and its
                    // ussd-data is processed after.
                    respond(event, call instanceof UssdSession ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
                    if (call instanceof UssdSession s) {
                        ussdAnswer(s, request, false);
                    }
                }
                // OPTIONS is always answered 200.
                case Request.OPTIONS -> respond(event, Response.OK);
                default -> respond(event, Response.METHOD_NOT_ALLOWED);
            }
        } catch (Exception ex) {
            logger.error("{}: Cannot handle {}", port, request.getMethod(), ex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        ClientTransaction tx = event.getClientTransaction();
        // Normally the transaction's application data. Without a transaction, as for a
        // retransmitted 2xx, the call is looked up by Call-ID.
        Object data = tx != null ? tx.getApplicationData() : calls.get(callId(response));
        logger.debug("{}: {} response {}, Call-ID {}", port, method, code, callId(response));
        try {
            switch (method) {
                case Request.REGISTER -> registerResponse(event);
                case Request.INVITE -> {
                    if (data instanceof ImsOutgoingVoiceCallContext c) {
                        c.response(event);
                    } else if (data instanceof UssdSession s) {
                        ussdInviteResponse(s, event);
                    }
                }
                case Request.MESSAGE -> {
                    // Only submissions carry the SMS marker; answers to RP-ACK MESSAGEs have null
                    // data and are not reported. A 2xx counts as accepted, any other final answer
                    // as failed.
                    if (data == SMS && code >= 200) {
                        smsResponse(callId(response), code < 300);
                    }
                }
                case Request.INFO -> {
                    // Only failures matter: the network's USSD reply comes in its own INFO or BYE.
                    if (data instanceof UssdSession s && code >= 300) {
                        ussdFailed(s, "INFO answered " + code);
                    }
                }
                case Request.OPTIONS -> {
                    // Any final answer, including an error, completes the future with that
                    // answer's headers.
                    if (data instanceof CompletableFuture<?> f && code >= 200) {
                        ((CompletableFuture<GatewayService.DeviceDetectionResult>) f).complete(
                                new GatewayService.DeviceDetectionResult(headerValue(response, "User-Agent"),
                                        headerValue(response, SipConstants.X_ATT_SERVICE)));
                    }
                }
                default -> {
                }
            }
        } catch (Exception ex) {
            logger.error("{}: Cannot handle the {} response {}", port, method, code, ex);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        // Only client transaction timeouts are handled; retransmission and server timeouts are
        // ignored.
        if (event.isServerTransaction() || event.getTimeout() != Timeout.TRANSACTION) {
            return;
        }
        ClientTransaction tx = event.getClientTransaction();
        String method = tx.getRequest().getMethod();
        Object data = tx.getApplicationData();
        logger.warn("{}: {} timed out", port, method);
        if (Request.REGISTER.equals(method)) {
            // An Expires 0 request fails the stop; a registering one fails the registration.
            registerFailed(tx.getRequest().getExpires().getExpires() == 0);
        } else if (data == SMS) {
            // The SMS listener hears FAILED for the submission's Call-ID.
            smsResponse(callId(tx.getRequest()), false);
        } else if (data instanceof CompletableFuture<?> f) {
            // Fails the OPTIONS future of detectDevice.
            f.completeExceptionally(new TimeoutException(method + " timed out"));
        } else if (data instanceof ImsOutgoingVoiceCallContext c) {
            // The call ends once, and its callback hears ERROR with 408.
            c.failed(Response.REQUEST_TIMEOUT);
        } else if (data instanceof UssdSession s) {
            // Timeouts of RP-ACK MESSAGEs and CANCELs carry no matching data and fall through
            // unhandled.
            ussdFailed(s, method + " timed out");
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // Only logged; registration and calls wait for their transaction timeouts.
        logger.error("{}: SIP IO error towards {}:{}", port, event.getHost(), event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
        // Only logged; the calls map is not touched here.
        logger.debug("{}: Dialog terminated: {}", port, event.getDialog().getDialogId());
    }

    // ================= SMS over IMS (TS 24.341) =================

    /** The next RP/TP message reference, 0..255. */
    public int generateMessageReference() {
        // The counter keeps growing and may wrap negative, but the mask always yields 0..255:
        // after 255 comes 256 & 0xFF = 0.
        return messageReference.getAndIncrement() & 0xFF;
    }

    /**
     * Sends the RP-DATA to the port's SMSC in a MESSAGE and returns its Call-ID; the answer goes to
     * the SMS listener's handleOutgoingMessageResponse.
     */
    public String sendSms(int msgRef, byte[] rpData) {
        String smsc = port.getSmsCenterNumber();
        // A leading + is stripped and added back, so 123 and +123 both give sip:+123@d;user=phone;
        // without an SMSC number the request goes to sip:smsc@d.
        String uri = smsc != null && !smsc.isBlank()
                ? "sip:+" + smsc.replaceFirst("^\\+", "") + "@" + domain + ";user=phone"
                : "sip:smsc@" + domain;
        try {
            logger.debug("{}: SMS {} to {}", port, msgRef, uri);
            return sendMessage(uri, rpData, null);
        } catch (Exception ex) {
            // Every failure, including a closed client, becomes an unchecked exception.
            throw new IllegalStateException("Cannot send the SMS MESSAGE", ex);
        }
    }

    private String sendMessage(String uri, byte[] rpData, String inReplyTo) throws ParseException, InvalidArgumentException, SipException {
        String callId = provider.getNewCallId().getCallId();
        Request request = newRequest(Request.MESSAGE, uri, uri, callId, newTag());
        // Accept-Contact asks that the request go to an SMS-over-IP capable contact.
        request.addHeader(headerFactory.createHeader("Accept-Contact", "*;" + SipConstants.CSI_SMSIP_PARAM));
        request.addHeader(headerFactory.createHeader("Request-Disposition", "no-fork"));
        if (inReplyTo != null) {
            // An RP-ACK names the Call-ID of the incoming SMS it acknowledges.
            request.addHeader(headerFactory.createInReplyToHeader(inReplyTo));
        }
        request.setContent(rpData, headerFactory.createContentTypeHeader(SipConstants.CONTENT_TYPE_APPLICATION,
                SipConstants.CONTENT_SUB_TYPE_VND_3GPP_SMS));
        ClientTransaction tx = provider.getNewClientTransaction(request);
        // Only a submission gets the SMS marker, so answers and timeouts of RP-ACKs never reach
        // the SMS listener.
        tx.setApplicationData(inReplyTo == null ? SMS : null);
        tx.sendRequest();
        // The listener's handleOutgoingMessageResponse identifies the submission by this Call-ID.
        return callId;
    }

    private void smsResponse(String callId, boolean accepted) {
        ImsSmsListener listener = smsListener;
        if (listener != null) {
            listener.handleOutgoingMessageResponse(port, callId, accepted
                    ? ImsSmsListener.OutgoingMessageResponseType.ACCEPTED
                    : ImsSmsListener.OutgoingMessageResponseType.FAILED);
        }
    }

    /**
     * An SMS MESSAGE is answered 200 and handed to the listener, whose callback sends the
     * RP-ACK back to the originator (the P-Asserted-Identity, else the From).
     */
    private void incomingMessage(RequestEvent event, String callId) {
        Request request = event.getRequest();
        ImsSmsListener listener = smsListener;
        ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        // Without a Content-Type the subtype is empty, so the message is not treated as an SMS.
        String subType = type != null ? type.getContentSubType() : "";
        boolean sms = ImsSmsListener.ImsSmsType.SMS_3GPP.getValue().equalsIgnoreCase(subType)
                || ImsSmsListener.ImsSmsType.SMS_3GPP2.getValue().equalsIgnoreCase(subType);
        if (!sms || listener == null) {
            // An SMS that no listener can take gets 480; any other content gets 415.
            respond(event, sms ? Response.TEMPORARILY_UNAVAILABLE : Response.UNSUPPORTED_MEDIA_TYPE);
            return;
        }
        // The 200 goes out before the listener sees the SMS; the RP-ACK travels later in its own
        // MESSAGE.
        respond(event, Response.OK);
        Header pai = request.getHeader("P-Asserted-Identity");
        // Only the first P-Asserted-Identity is used, and only when it parses as an address;
        // otherwise the From address.
        Address originator = pai instanceof HeaderAddress ha ? ha.getAddress()
                : ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        byte[] payload = request.getRawContent();
        logger.debug("{}: SMS MESSAGE from {}: {}", port, originator, payload != null ? HexFormat.of().formatHex(payload) : "");
        // The listener runs on the executor, and its RP-ACK callback may be invoked later from any
        // thread.
        Executor.getExecutor().execute(() -> listener.handleIncomingMessage(port, payload,
                ImsSmsListener.ImsSmsType.value(subType.toLowerCase()), callId, rpAck -> {
                    try {
                        // The RP-ACK goes to the originator's URI and names the incoming Call-ID.
                        sendMessage(originator.getURI().toString(), rpAck, callId);
                    } catch (Exception ex) {
                        logger.error("{}: Cannot send the RP-ACK", port, ex);
                    }
                }));
    }

    // ================= USSD (TS 24.390) =================

    private static class UssdSession {
        final String callId;
        /**
         * Replaced by each continueUssdSession, so the latest context decides whether the session
         * stays open.
         */
        volatile SendCallProcessingContext ctx;
        /**
         * The future of the request awaiting the network's reply; cleared when it is completed or
         * failed.
         */
        volatile CompletableFuture<UssdResult> pending;

        UssdSession(String callId, SendCallProcessingContext ctx) {
            this.callId = callId;
            this.ctx = ctx;
        }
    }

    private static byte[] ussdXml(String ussd) throws IOException {
        UssdData data = new UssdData();
        data.setUssdString(ussd);
        return data.toXml().getBytes(StandardCharsets.UTF_8);
    }

    private ContentTypeHeader ussdType() throws ParseException {
        return headerFactory.createContentTypeHeader(SipConstants.CONTENT_TYPE_APPLICATION,
                SipConstants.CONTENT_SUB_TYPE_VND_3GPP_USSD_XML);
    }

    /**
     * INVITE to sip:USSD;phone-context=domain@domain;user=dialstring with the USSD string in
     * ussd-data; the dialog and transaction go into ctx.
     */
    public CompletableFuture<UssdResult> startUssdSession(String ussd, SendCallProcessingContext ctx) {
        CompletableFuture<UssdResult> future = new CompletableFuture<>();
        String callId = null;
        try {
            // '#' is percent-encoded: *100# with domain d gives
            // sip:*100%23;phone-context=d@d;user=dialstring.
            String uri = "sip:" + ussd.replace("#", "%23") + ";phone-context=" + domain + "@" + domain + ";user=dialstring";
            callId = provider.getNewCallId().getCallId();
            Request request = newRequest(Request.INVITE, uri, uri, callId, newTag());
            request.addHeader(contact());
            // Announces that USSD replies may come back in INFO requests of this package.
            request.addHeader(headerFactory.createHeader("Recv-Info", USSD_INFO_PACKAGE));
            request.addHeader(headerFactory.createAcceptHeader(SipConstants.CONTENT_TYPE_APPLICATION,
                    SipConstants.CONTENT_SUB_TYPE_VND_3GPP_USSD_XML));
            request.setContent(ussdXml(ussd), ussdType());
            // The session is stored in calls before sending, so INFO and BYE requests in its
            // dialog can find it by Call-ID.
            UssdSession session = new UssdSession(callId, ctx);
            session.pending = future;
            ClientTransaction tx = provider.getNewClientTransaction(request);
            tx.setApplicationData(session);
            ctx.setSipClientTransaction(tx);
            ctx.setSipDialog(tx.getDialog());
            calls.put(callId, session);
            tx.sendRequest();
        } catch (Exception ex) {
            logger.error("{}: Cannot start the USSD session", port, ex);
            // A session stored before the failure is removed again, and the future fails.
            if (callId != null) {
                calls.remove(callId);
            }
            future.completeExceptionally(ex);
        }
        return future;
    }

    /** INFO with the USSD string in the session's dialog. */
    public CompletableFuture<UssdResult> continueUssdSession(String ussd, SendCallProcessingContext ctx) {
        CompletableFuture<UssdResult> future = new CompletableFuture<>();
        Dialog dialog = ctx.getSipDialog();
        // The session is found by the Call-ID of the dialog kept in the context.
        Object call = dialog != null ? calls.get(dialog.getCallId().getCallId()) : null;
        // A missing session or an unconfirmed dialog fails the future at once, and nothing is
        // sent.
        if (!(call instanceof UssdSession session) || dialog.getState() != DialogState.CONFIRMED) {
            future.completeExceptionally(new IllegalStateException("No USSD session"));
            return future;
        }
        try {
            session.ctx = ctx;
            // Replaces any earlier pending future with this one.
            session.pending = future;
            Request info = dialog.createRequest(Request.INFO);
            info.addHeader(headerFactory.createHeader("Info-Package", USSD_INFO_PACKAGE));
            info.setContent(ussdXml(ussd), ussdType());
            ClientTransaction tx = provider.getNewClientTransaction(info);
            tx.setApplicationData(session);
            ctx.setSipClientTransaction(tx);
            dialog.sendRequest(tx);
        } catch (Exception ex) {
            logger.error("{}: Cannot continue the USSD session", port, ex);
            // A send failure ends the session with BYE and fails this future.
            ussdFailed(session, ex.getMessage());
        }
        return future;
    }

    private void ussdInviteResponse(UssdSession session, ResponseEvent event) throws SipException, InvalidArgumentException {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        // Provisional answers are ignored; an error answer ends the session.
        if (code >= 300) {
            ussdFailed(session, "INVITE answered " + code);
        } else if (code >= 200) {
            Dialog dialog = event.getDialog();
            // A 2xx must be ACKed by the caller itself; the ACK uses the CSeq number of the
            // answer.
            dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            // The confirmed dialog goes into the context, so later INFOs and the BYE use it.
            session.ctx.setSipDialog(dialog);
            ussdAnswer(session, response, false);
        }
    }

    /**
     * The network's ussd-data in a 200, INFO or BYE: an error-code other than 0 is ERROR, a BYE
     * COMPLETE, anything else PROGRESS. A session that the context does not keep and that has no
     * more menu items is ended with BYE.
     */
    private void ussdAnswer(UssdSession session, Message message, boolean bye) {
        UssdData data = null;
        try {
            if (hasContent(message, SipConstants.CONTENT_SUB_TYPE_VND_3GPP_USSD_XML)) {
                data = UssdData.parse(message.getRawContent());
            }
        } catch (IOException ex) {
            logger.error("{}: Cannot parse ussd-data", port, ex);
        }
        // A non-BYE message without ussd-data changes nothing, and the pending future keeps
        // waiting.
        if (data == null && !bye) {
            return;
        }
        String text = data == null ? null : data.getUssdString();
        // Error code 0 or none gives COMPLETE in a BYE and PROGRESS otherwise; any other error
        // code gives ERROR, even in a BYE.
        SessionProgress progress = data != null && data.getErrorCode() != null && data.getErrorCode() != 0
                ? SessionProgress.ERROR : bye ? SessionProgress.COMPLETE : SessionProgress.PROGRESS;
        CompletableFuture<UssdResult> future = session.pending;
        session.pending = null;
        logger.debug("{}: USSD {}: {}", port, progress, text);
        // An ERROR, or a PROGRESS that the context neither keeps active nor follows with menu
        // items, ends the session with BYE. After the network's own BYE nothing is sent, since
        // processRequest has already removed the session.
        if (!bye && (progress != SessionProgress.PROGRESS
                || !session.ctx.isKeepUssdSessionActive() && !session.ctx.hasMoreUssdMenuItems())) {
            calls.remove(session.callId);
            bye(session.ctx.getSipDialog());
        }
        if (future != null) {
            future.complete(new UssdResult(progress, text));
        }
    }

    private void ussdFailed(UssdSession session, String why) {
        // Removes the session, sends BYE if its dialog is confirmed, then fails any pending
        // future.
        calls.remove(session.callId);
        bye(session.ctx.getSipDialog());
        CompletableFuture<UssdResult> future = session.pending;
        session.pending = null;
        if (future != null) {
            future.completeExceptionally(new IllegalStateException("USSD failed: " + why));
        }
    }

    // ================= voice calls =================

    /**
     * An outgoing voice call: INVITE to the number with the given SDP. Progress reaches the
     * callback; null when the port's call limit is reached or the INVITE cannot be sent (then the
     * callback hears ERROR at once).
     */
    public ImsOutgoingVoiceCallContext startVoiceCall(String number, MediaStructure media, ImsSipCallCallback callback) {
        // Only outgoing calls count against the limit; a refusal reports ERROR with 486 on the
        // calling thread.
        if (provider == null || countCalls(ImsOutgoingVoiceCallContext.class) >= settings.getNumberOfCallsOnPort()) {
            logger.warn("{}: Call to {} refused: {} calls of {}", port, number,
                    countCalls(ImsOutgoingVoiceCallContext.class), settings.getNumberOfCallsOnPort());
            callback.progress(Progress.ERROR, null, Response.BUSY_HERE, null);
            return null;
        }
        String callId = provider.getNewCallId().getCallId();
        try {
            String uri = numberUri(number);
            Request request = newRequest(Request.INVITE, uri, uri, callId, newTag());
            request.addHeader(contact());
            // Accept-Contact and P-Preferred-Service mark the call as an MMTel voice call.
            request.addHeader(headerFactory.createHeader("Accept-Contact", "*;" + SipConstants.ISCI_REF_PARAM + "=\"" + MMTEL_ICSI + "\""));
            request.addHeader(headerFactory.createHeader("P-Preferred-Service", MMTEL_SERVICE));
            // Asks the network to assert the registered IMPU as the caller.
            request.addHeader(headerFactory.createHeader("P-Preferred-Identity", "<" + impu + ">"));
            setSdp(request, media);
            // The context keeps the transaction for CANCEL and the early dialog for BYE; it is in
            // calls before the INVITE leaves, so early answers find it.
            ImsOutgoingVoiceCallContext ctx = new ImsOutgoingVoiceCallContext(callId, media, callback);
            ClientTransaction tx = provider.getNewClientTransaction(request);
            tx.setApplicationData(ctx);
            ctx.transaction = tx;
            ctx.dialog = tx.getDialog();
            calls.put(callId, ctx);
            tx.sendRequest();
            logger.info("{}: Call to {}, Call-ID {}", port, number, callId);
            return ctx;
        } catch (Exception ex) {
            logger.error("{}: Cannot call {}", port, number, ex);
            // Removes any stored context; the callback hears ERROR with 500.
            calls.remove(callId);
            callback.progress(Progress.ERROR, null, Response.SERVER_INTERNAL_ERROR, null);
            return null;
        }
    }

    /**
     * An outgoing voice call. endVoiceCall sends BYE after the answer and CANCEL before it, and
     * reports nothing to the callback.
     */
    public class ImsOutgoingVoiceCallContext {
        private final String callId;
        private final ImsSipCallCallback callback;
        // The to-tag that the PBX leg of this call answers with.
        private final String callToTag = newTag();
        /**
         * Replaced when a REINIT callback returns new media.
         */
        private volatile MediaStructure media;
        private ClientTransaction transaction;
        /**
         * The dialog of the INVITE transaction at first, replaced by the dialog of the first 2xx.
         */
        private Dialog dialog;
        /**
         * Set by the first 1xx; CANCEL may only be sent after one has arrived.
         */
        private boolean provisional;
        /**
         * provisional, answered and ended are read and written under this object's lock.
         */
        private boolean answered;
        private boolean ended;

        private ImsOutgoingVoiceCallContext(String callId, MediaStructure media, ImsSipCallCallback callback) {
            this.callId = callId;
            this.media = media;
            this.callback = callback;
        }

        public String getCallToTag() {
            return callToTag;
        }

        public ClientTransaction getTransaction() {
            return transaction;
        }

        public synchronized void endVoiceCall() {
            // A call that already ended sends nothing more.
            if (!end()) {
                return;
            }
            if (answered) {
                bye(dialog);
            } else if (provisional) {
                // A call with no 1xx yet gets its CANCEL from response, when the first 1xx
                // arrives.
                cancel();
            } // else CANCEL follows the first provisional response (RFC 3261 9.1)
        }

        /** Marks the call ended, false when it already was. */
        private synchronized boolean end() {
            // Removing by Call-ID on every call is harmless; only the first call returns true.
            calls.remove(callId);
            boolean live = !ended;
            ended = true;
            return live;
        }

        private void cancel() {
            try {
                // CANCEL is built from the INVITE transaction and sent in a new transaction
                // without application data, so its answer reaches no handler.
                provider.getNewClientTransaction(transaction.createCancel()).sendRequest();
            } catch (Exception ex) {
                logger.error("{}: Cannot send CANCEL", port, ex);
            }
        }

        /**
         * Synchronized with endVoiceCall, so an end racing with an answer sees consistent flags.
         */
        private synchronized void response(ResponseEvent event) throws SipException, InvalidArgumentException {
            Response response = event.getResponse();
            int code = response.getStatusCode();
            if (code < 200) {
                boolean first = !provisional;
                provisional = true;
                // Ended before any 1xx: only the first 1xx triggers the deferred CANCEL, and later
                // ones are ignored.
                if (ended) {
                    if (first) {
                        cancel();
                    }
                } else if (code == Response.TRYING) {
                    callback.progress(Progress.TRYING, null, code, this);
                } else {
                    // Any 1xx other than 100, such as 180 or 183, is RINGING with its SDP, or null
                    // without one.
                    callback.progress(Progress.RINGING, sdp(response), code, this);
                }
            } else if (code < 300) {
                Dialog d = event.getDialog();
                // Every 2xx is ACKed, including retransmissions and 2xx from other branches,
                // because its ACK is the caller's duty.
                d.sendAck(d.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                // Only the first 2xx changes state and reaches the callback.
                if (!answered) {
                    answered = true;
                    dialog = d;
                    if (ended) {
                        // A 2xx that crossed the end is hung up at once.
                        bye(d);
                    } else {
                        callback.progress(Progress.ANSWER, sdp(response), code, this);
                    }
                }
            } else {
                // Any final error ends the call.
                failed(code);
            }
        }

        private void failed(int code) {
            // Reports ERROR only if the call had not already ended.
            if (end()) {
                callback.progress(Progress.ERROR, null, code, this);
            }
        }
    }

    /** An incoming voice call, known to the gateway by its Call-ID. */
    private static class IncomingCall {
        final String callId;
        final ServerTransaction transaction;
        final Request invite;
        /**
         * One to-tag per call, so the 180 and the 200 belong to the same dialog.
         */
        final String toTag = newTag();
        /**
         * Set after imsService.incomingCall returns; it stays null if the gateway takes no
         * callback.
         */
        volatile ImsCallListener.ImsCallCallback callback;
        /**
         * The media answered with; re-INVITEs and UPDATEs are answered with it again.
         */
        volatile MediaStructure media;
        /**
         * Taken from the server transaction after each response is sent.
         */
        volatile Dialog dialog;
        volatile boolean answered;

        IncomingCall(String callId, ServerTransaction transaction, Request invite) {
            this.callId = callId;
            this.transaction = transaction;
            this.invite = invite;
        }
    }

    private void incomingInvite(RequestEvent event, String callId) throws Exception {
        Request request = event.getRequest();
        ServerTransaction st = serverTransaction(event);
        MediaStructure remote = sdp(request);
        // An INVITE without SDP gets 488; one over the port's incoming limit gets 486.
        if (remote == null || countCalls(IncomingCall.class) >= settings.getNumberOfInCallsOnPort()) {
            logger.warn("{}: Incoming call {} refused ({})", port, callId, remote == null ? "no SDP" : "busy");
            st.sendResponse(messageFactory.createResponse(remote == null ? Response.NOT_ACCEPTABLE_HERE : Response.BUSY_HERE, request));
            return;
        }
        // 100 Trying goes out before the gateway is asked.
        st.sendResponse(messageFactory.createResponse(Response.TRYING, request));
        IncomingCall call = new IncomingCall(callId, st, request);
        calls.put(callId, call);
        Header pai = request.getHeader("P-Asserted-Identity");
        // The caller is the user of the first P-Asserted-Identity when it parses as an address,
        // otherwise of the From.
        String from = userOf(pai instanceof HeaderAddress ha ? ha.getAddress() : ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
        String to = userOf(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
        logger.info("{}: Incoming call from {} to {}, Call-ID {}", port, from, to, callId);
        // The gateway may answer, ring or reject through the public methods before this returns.
        call.callback = imsService.incomingCall(this, from, to, port.getImsi(),
                imsService.getConfiguration().getSerialNumber(), port.getPortId(), String.valueOf(port.getSimNumber()),
                remote, callId);
        // No callback rejects with 480, unless the gateway already ended the call during
        // incomingCall.
        if (call.callback == null && calls.containsKey(callId)) {
            rejectIncomingCall(callId, Response.TEMPORARILY_UNAVAILABLE);
        }
    }

    private void answerInvite(IncomingCall call, int code, MediaStructure media) {
        try {
            Response response = messageFactory.createResponse(code, call.invite);
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
            if (code < 300) {
                // Only a success answer carries Contact.
                response.addHeader(contact());
            }
            if (media != null) {
                setSdp(response, media);
            }
            call.transaction.sendResponse(response);
            // Read after sending, when the transaction has its dialog.
            call.dialog = call.transaction.getDialog();
        } catch (Exception ex) {
            logger.error("{}: Cannot answer the incoming call {} with {}", port, call.callId, code, ex);
        }
    }

    private IncomingCall incoming(String callId) {
        // Null for unknown Call-IDs and for other entry types.
        return calls.get(callId) instanceof IncomingCall call ? call : null;
    }

    /** 180 Ringing to an incoming call. */
    public void ringIncomingCall(String callId) {
        IncomingCall call = incoming(callId);
        // No 180 after the call has been answered.
        if (call != null && !call.answered) {
            answerInvite(call, Response.RINGING, null);
        }
    }

    /** 200 OK with the given media to an incoming call. */
    public void answerIncomingCall(String callId, MediaStructure media) {
        IncomingCall call = incoming(callId);
        if (call != null && !call.answered) {
            // The flag is set before the 200 is sent; the media are kept to answer later
            // re-INVITEs.
            call.answered = true;
            call.media = media;
            answerInvite(call, Response.OK, media);
        }
    }

    /** A final error response (code) to an incoming call that is not answered. */
    public void rejectIncomingCall(String callId, int code) {
        IncomingCall call = incoming(callId);
        // The removal lets only one final answer through; an answered call is left alone.
        if (call != null && !call.answered && calls.remove(callId) != null) {
            answerInvite(call, code, null);
        }
    }

    /** BYE to an answered incoming call (480 to one not answered yet). */
    public void endIncomingCall(String callId) {
        IncomingCall call = incoming(callId);
        if (call != null && !call.answered) {
            rejectIncomingCall(callId, Response.TEMPORARILY_UNAVAILABLE);
        } else if (call != null && calls.remove(callId) != null) {
            bye(call.dialog);
        }
    }

    private void incomingBye(RequestEvent event, Object call) {
        // 200 for a known call, 481 otherwise; the caller has already removed the call.
        respond(event, call != null ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
        // An outgoing call reports END only if it had not already ended.
        if (call instanceof ImsOutgoingVoiceCallContext c && c.end()) {
            c.callback.progress(Progress.END, null, null, c);
        } else if (call instanceof IncomingCall c && c.callback != null) {
            c.callback.endCall();
        } else if (call instanceof UssdSession s) {
            // The network ends the USSD session; its pending future gets COMPLETE, or ERROR with a
            // non-zero error code.
            ussdAnswer(s, event.getRequest(), true);
        }
    }

    private void incomingCancel(RequestEvent event, String callId) {
        // The CANCEL itself is always answered 200.
        respond(event, Response.OK);
        IncomingCall call = incoming(callId);
        // Only an unanswered incoming call is cancelled: its INVITE gets 487 and the gateway hears
        // cancelCall.
        if (call != null && !call.answered && calls.remove(callId) != null) {
            answerInvite(call, Response.REQUEST_TERMINATED, null);
            if (call.callback != null) {
                call.callback.cancelCall();
            }
        }
    }

    /**
     * A re-INVITE or UPDATE in a call: an outgoing call's callback hears REINIT with the new remote
     * media and may return the media to answer with; otherwise the call's current media answers.
     */
    private void updateSession(RequestEvent event, Object call) throws Exception {
        Request request = event.getRequest();
        ServerTransaction st = serverTransaction(event);
        // USSD sessions and unknown Call-IDs get 481.
        if (!(call instanceof ImsOutgoingVoiceCallContext) && !(call instanceof IncomingCall)) {
            st.sendResponse(messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            return;
        }
        MediaStructure remote = sdp(request);
        MediaStructure local;
        if (call instanceof ImsOutgoingVoiceCallContext c) {
            // The callback may return null to keep the current media.
            MediaStructure answer = c.callback.progress(Progress.REINIT, remote, null, c);
            local = c.media = answer != null ? answer : c.media;
        } else {
            // An incoming call answers with the media of answerIncomingCall, null before it was
            // answered.
            local = ((IncomingCall) call).media;
        }
        Response response = messageFactory.createResponse(Response.OK, request);
        response.addHeader(contact());
        // SDP goes into the 200 when local media exist and the request carried an offer, or is a
        // re-INVITE without one that needs an offer; an UPDATE without SDP gets none.
        if (local != null && (remote != null || Request.INVITE.equals(request.getMethod()))) {
            setSdp(response, local);
        }
        st.sendResponse(response);
    }

    // ================= device detection =================

    /**
     * OPTIONS to the number; the future gets the answer's User-Agent and X-ATT-Service headers (each
     * null when absent) and fails when no answer comes.
     */
    public CompletableFuture<GatewayService.DeviceDetectionResult> detectDevice(String number) {
        CompletableFuture<GatewayService.DeviceDetectionResult> future = new CompletableFuture<>();
        try {
            String uri = numberUri(number);
            // A null Call-ID makes newRequest take a new one from the provider.
            Request request = newRequest(Request.OPTIONS, uri, uri, null, newTag());
            request.addHeader(contact());
            request.addHeader(headerFactory.createAcceptHeader(SipConstants.CONTENT_TYPE_APPLICATION,
                    SipConstants.CONTENT_SUB_TYPE_SDP));
            ClientTransaction tx = provider.getNewClientTransaction(request);
            // processResponse completes the future on any final answer; processTimeout fails it.
            tx.setApplicationData(future);
            tx.sendRequest();
        } catch (Exception ex) {
            logger.error("{}: Cannot send OPTIONS to {}", port, number, ex);
            // A send failure fails the future at once.
            future.completeExceptionally(ex);
        }
        return future;
    }
}
