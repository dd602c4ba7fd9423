/*
 * Carries SIP signalling over UDP for the gateway: incoming requests from IPs outside the
 * configured authorized networks get 403, and INVITE, BYE and CANCEL go to handlers that report to
 * a registered listener. It also starts outgoing voice calls with INVITEs toward the configured
 * PBX host and relays their progress to a per-call callback. Call state travels as JAIN SIP
 * application data: an outgoing call's context sits on its client transaction and dialog, and an
 * UPDATE's CompletableFuture sits on its transaction until a response or timeout completes it. The
 * public send methods answer an incoming INVITE's server transaction, each adding X-UPM headers.
 * init, run after injection, must succeed before anything is sent, because it creates sipProvider.
 */
package upm.virtualgateway.sip;

import gov.nist.javax.sip.RequestEventExt;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.Accept;
import gov.nist.javax.sip.header.AcceptList;
import gov.nist.javax.sip.header.extensions.SessionExpires;
import gov.nist.javax.sip.header.extensions.SessionExpiresHeader;
import gov.nist.javax.sip.message.SIPResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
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
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.virtualgateway.Configuration;
import upm.virtualgateway.gw.GatewayService;
import upm.virtualgateway.ims.ImsSipClient;
import upm.virtualgateway.sip.sdp.MediaStructure;
import upm.virtualgateway.sip.sdp.SdpConverter;
import upm.virtualgateway.utils.IpAddressMatcher;

@Service("sip")
@Qualifier("sip")
@DependsOn({"sip_stack", "configuration"})
public class SipService implements SipListener {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    private Configuration configuration;
    @Autowired
    private SipStackService sipStackService;
    // Set only in init; it stays null if init's setup threw, because that exception is only
    // logged.
    private SipProvider sipProvider;
    // Receives incoming calls, device-detection requests, CANCELs and the BYEs that are not for
    // calls started here; every use checks it for null first.
    private SipServiceListener listener;

    private final SipFactory sipFactory;
    private final MessageFactory messageFactory;
    private final HeaderFactory headerFactory;
    private final AddressFactory addressFactory;
    // Source of CSeq numbers for outgoing INVITEs; being atomic, concurrent calls get distinct
    // values, and the first value handed out is 1.
    private final AtomicLong seq = new AtomicLong(0);
    // Supplies From tags for outgoing INVITEs.
    private final Random random = new Random(System.currentTimeMillis());

    // Only the JAIN SIP factories are built here; the stack and provider come later in init, once
    // injected services exist.
    public SipService() throws PeerUnavailableException {
        // Get the factory object required to create SIP stack objects
        this.sipFactory = SipFactory.getInstance();
        // Create message factory
        this.messageFactory = sipFactory.createMessageFactory();
        // Create header factory
        this.headerFactory = sipFactory.createHeaderFactory();
        // Create address factory
        this.addressFactory = sipFactory.createAddressFactory();
    }

    // Binds a UDP listening point on the detected SIP IP and the configured VoIP port, creates the
    // provider on it and registers this object through sipStackService, so all events for that
    // point arrive here.
    @PostConstruct
    public void init() {
        try {
            // SIP external IP detection
            ListeningPoint lp = sipStackService.getSipStack().
                    createListeningPoint(sipStackService.detectSipIp(),
                            configuration.getiGateVoipPort(), "UDP");

            this.sipProvider = sipStackService.getSipStack().
                    createSipProvider(lp);
            this.sipStackService.addSipListener(sipProvider, this);
        } catch (Exception ex) {
            logger.error("Failed to create SIP service instance.", ex);
        }
    }

    // Returns 1, 2, 3, … across all calls, including redirected INVITEs.
    private long getSequense() {
        return seq.incrementAndGet();
    }

    // The authorized networks setting is split on ";" and each entry is stripped, so "a; b" yields
    // the entries "a" and "b". Entries are tried in order and the first match returns true. An
    // unresolvable address returns false, so the request is rejected.
    private boolean checkAuthorization(String remoteIp) {
        try {
            InetAddress requestRemoteAddress = InetAddress.getByName(remoteIp);
            String authorizedNetworks = this.configuration.getAuthorizedNetworks();
            String[] networks = authorizedNetworks.split(";");
            for (String net: networks) {
                IpAddressMatcher ipAddressMatcher = new IpAddressMatcher(net.strip());
                boolean matches = ipAddressMatcher.matches(requestRemoteAddress.getHostAddress());
                if (matches)
                    return true;
            }
            return false;
        } catch (UnknownHostException ex) {
            logger.error("Authorization processing error.", ex);
            return false;
        }
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        // The remote IP is only available on the NIST RequestEventExt, so this cast assumes the
        // NIST stack delivers the events.
        RequestEventExt requestEventExt = (RequestEventExt) requestEvent;
        String remoteIp = requestEventExt.getRemoteIpAddress();
        String method = requestEvent.getRequest().getMethod();
        try {
            if (!checkAuthorization(remoteIp)) {
                logger.debug("Sip request recieved from not registered IP:{}", remoteIp);
                // The 403 goes straight through the provider, without a server transaction. ACKs
                // and BYEs from unauthorized IPs are refused the same way.
                Response response = this.messageFactory.createResponse(Response.FORBIDDEN, requestEvent.getRequest());
                this.sipProvider.sendResponse(response);
                return;
            }
        } catch (ParseException | SipException ex) {
            logger.error("Authorization processing error.", ex);
            return;
        }

        // ACK needs no work because answered calls are handled when their INVITE arrives. Any
        // other method is only logged and gets no response at all.
        switch (method) {
            case Request.INVITE:
                handleInviteRequest(requestEvent);
                break;
            case Request.BYE:
                handleByeRequest(requestEvent);
                break;
            case Request.CANCEL:
                handleCancelRequest(requestEvent);
                break;
            case Request.ACK:
                // NOP
                break;
            default:
                logger.error("Unsupported sip message");
                break;
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        // Responses are routed by the method in their CSeq, which names the request they answer.
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        switch (cseq.getMethod()) {
            case Request.INVITE:
                handleInviteResponse(responseEvent);
                break;
            case Request.UPDATE:
                handleUpdateResponse(responseEvent);
                break;
            // Responses to BYE, CANCEL and other methods are ignored.
            default:
                logger.debug("Response not for INVITE, skip.");
                break;
        }
    }

    // The context is the one sendVoiceInviteRequest put on the dialog. Responses with no dialog,
    // or to INVITEs not started here, are dropped with a warning.
    private void handleInviteResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        int statusCode = response.getStatusCode();
        Dialog dialog = responseEvent.getDialog();

        SipServiceIncomingCallContext ctx = null;
        if (dialog != null) {
            ctx = (SipServiceIncomingCallContext) dialog.getApplicationData();
        }

        if (ctx == null) {
            logger.warn("No sip service call context found.");
            return;
        }

        // Mapping: 100 gives TRYING, 180 gives RINGING, 183 gives RINGING with the early-media
        // SDP, 200 is acknowledged and gives ANSWER, 301 and 302 trigger a new INVITE, and 400 or
        // above gives ERROR. Other codes, such as 181 or 300, produce no callback.
        if (statusCode == Response.TRYING) {
            ctx.getCallback().progress(SipCallCallback.Progress.TRYING, null, response.getStatusCode());
        } else if (statusCode == Response.RINGING) {
            ctx.getCallback().progress(SipCallCallback.Progress.RINGING, null, response.getStatusCode());
        } else if (statusCode == Response.SESSION_PROGRESS) {
            // Early media
            MediaStructure mediaStructure = SdpConverter.getMediaStructure(response);
            ctx.getCallback().progress(SipCallCallback.Progress.RINGING, mediaStructure, response.getStatusCode());
        } else if (statusCode == Response.OK) {
            handleInviteOK(responseEvent, ctx);
        } else if (statusCode == Response.MOVED_PERMANENTLY || statusCode == Response.MOVED_TEMPORARILY) {
            handleRedirect(responseEvent, ctx);
        } else if (statusCode >= 400) {
            ctx.getCallback().progress(SipCallCallback.Progress.ERROR, null, response.getStatusCode());
        }
    }

    private void handleUpdateResponse(ResponseEvent responseEvent) {
        ClientTransaction transaction = responseEvent.getClientTransaction();
        // Only transactions created by sendCallUpdate carry a future here; anything else is
        // ignored.
        if (transaction.getApplicationData() != null) {
            CompletableFuture<MediaStructure> future = (CompletableFuture<MediaStructure>) transaction.getApplicationData();
            Response response = responseEvent.getResponse();
            // A provisional 1xx is skipped; any other final status fails the future. A
            // CompletableFuture takes only its first completion, so later responses change nothing.
            if (response.getStatusCode() == Response.OK) {
                MediaStructure mediaDescription = SdpConverter.getMediaStructure(response);
                future.complete(mediaDescription);
            } else if (response.getStatusCode() >= 200) {
                future.completeExceptionally(new RuntimeException("Update response with " + response.getStatusCode() + " status code."));
            }
        }
    }

    // The ACK goes out before the callback, so the remote stops retransmitting its 200 whatever
    // the callback does. If the ACK fails, the error is logged and ANSWER is not reported.
    private void handleInviteOK(ResponseEvent responseEvent, SipServiceIncomingCallContext ctx) {
        try {
            Response response = responseEvent.getResponse();
            Dialog dialog = responseEvent.getDialog();
            CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            // The dialog builds the ACK from the CSeq number of the INVITE being answered, which
            // it takes from the 200.
            Request ack = dialog.createAck(cseq.getSeqNumber());
            dialog.sendAck(ack);
            MediaStructure mediaStructure = SdpConverter.getMediaStructure(response);
            ctx.getCallback().progress(SipCallCallback.Progress.ANSWER, mediaStructure, response.getStatusCode());
        } catch (SipException | InvalidArgumentException ex) {
            logger.error("Cannot handle INVITE -> OK response.", ex);
        }
    }

    private void handleRedirect(ResponseEvent responseEvent, SipServiceIncomingCallContext ctx) {
        try {
            Response response = responseEvent.getResponse();
            // getHeader returns only the first Contact, so any further redirect targets are not
            // tried.
            ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
            if (contact != null) {
                // A non-SIP Contact URI fails this cast. The exception is caught below and the
                // callback gets ERROR. On success the new INVITE reuses ctx, and its transaction
                // and dialog replace the old ones.
                SipURI newUri = (SipURI) contact.getAddress().getURI();
                sendVoiceInviteRequest(ctx, newUri);
            } else {
                logger.error("Cannot parse contact from REDIRECT response.");
                ctx.getCallback().progress(SipCallCallback.Progress.ERROR, null, response.getStatusCode());
            }
        } catch (Exception ex) {
            logger.error("Cannot handle INVITE -> REDIRECT response.", ex);
            ctx.getCallback().progress(SipCallCallback.Progress.ERROR, null, responseEvent.getResponse().getStatusCode());
        }
    }

    // Only client-side UPDATE timeouts are acted on, by failing their future. INVITE and
    // server-transaction timeouts produce no callback.
    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
         if (!timeoutEvent.isServerTransaction()) {
            ClientTransaction transaction = timeoutEvent.getClientTransaction();
            if (transaction.getRequest().getMethod().equals(Request.UPDATE)) {
                // The instanceof test also skips UPDATE transactions that carry no application
                // data.
                if (transaction.getApplicationData() instanceof CompletableFuture) {
                    CompletableFuture<?> completableFuture = (CompletableFuture<?>) transaction.getApplicationData();
                    completableFuture.completeExceptionally(new TimeoutException("UPDATE Transaction timeout."));
                }
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        logger.error("IO exception event received. {}", exceptionEvent);
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        // The branch id identifies the transaction in the log whichever side created it.
        String transactionId = transactionTerminatedEvent.isServerTransaction() ?
                transactionTerminatedEvent.getServerTransaction().getBranchId() :
                transactionTerminatedEvent.getClientTransaction().getBranchId();
        logger.info("Transaction terminated: {}", transactionId);
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        String dialogId = dialogTerminatedEvent.getDialog().getDialogId();
        logger.info("Dialog terminated: {}", dialogId);
    }

    // The 100 Trying goes out at once, before any checks. The called number comes from the user
    // part of a SIP Request-URI, or otherwise from a tel URI. Any X-UPM-Detect-Device header,
    // whatever its value, takes the device-detection path without SDP checks. Otherwise an SDP
    // offer with AMR or AMR-WB goes to the listener. An offer without either codec gets 488, and a
    // missing SDP gets 406.
    private void handleInviteRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        try {
            ServerTransaction transaction = this.sipProvider.getNewServerTransaction(request);
            Response response = messageFactory.createResponse(Response.TRYING, request);
            transaction.sendResponse(response);

            String phoneNumber;
            if (request.getRequestURI().isSipURI()) {
                SipURI sipUri = (SipURI) request.getRequestURI();
                phoneNumber = sipUri.getUser();
            } else {
                // Use real TEL URI
                TelURL telUri = (TelURL) request.getRequestURI();
                phoneNumber = telUri.getPhoneNumber();
            }

            Header xUpmDetectDeviceHeader = request.getHeader("X-UPM-Detect-Device");
            if (xUpmDetectDeviceHeader != null) {
                // Device detection request
                if (listener != null) {
                    listener.detectDeviceRequestReceived(requestEvent, transaction, phoneNumber);
                }
            }
            else {
                MediaStructure mediaDescription = SdpConverter.getMediaStructure(request);
                if (mediaDescription != null) {
                    // Codec names are compared case-insensitively, so "AMR-WB" and "amr-wb" both
                    // count.
                    boolean hasAmrCodec = mediaDescription.getMediaCodecs().stream().filter(
                            c -> c.getCodecName().equalsIgnoreCase("amr") ||
                                    c.getCodecName().equalsIgnoreCase("amr-wb")).findFirst().isPresent();
                    if (hasAmrCodec) {
                        if (listener != null) {
                            listener.callReceived(requestEvent, transaction, phoneNumber, mediaDescription);
                        }
                    } else {
                        // Only voice calls from mobile
                        response = messageFactory.createResponse(Response.NOT_ACCEPTABLE_HERE, request);
                        transaction.sendResponse(response);
                    }
                } else {
                    logger.warn("No SDP in INVITE, not supported.");
                    response = messageFactory.createResponse(Response.NOT_ACCEPTABLE, request);
                    transaction.sendResponse(response);
                }
            }
        } catch (ParseException | SipException | InvalidArgumentException ex) {
            // After a failure here, no final response is sent from this method.
            logger.catching(ex);
        }
    }

    // Answers on the server transaction that the event already carries, so it is used only for
    // in-dialog BYE and CANCEL.
    private void sendOKResponse(RequestEvent requestEvent) {
        try {
            Response response = messageFactory.createResponse(Response.OK, requestEvent.getRequest());
            requestEvent.getServerTransaction().sendResponse(response);
        } catch (InvalidArgumentException | ParseException | SipException ex) {
            logger.error("Cannot send response.", ex);
        }
    }

    // A BYE on a dialog carrying this service's own call context ends an outgoing call, and its
    // callback gets END. Any other BYE goes to the listener. Either way the 200 is sent only after
    // the notification.
    private void handleByeRequest(RequestEvent requestEvent) {
        // Call ended
        Dialog dialog = requestEvent.getDialog();
        if (dialog.getApplicationData() != null && dialog.getApplicationData() instanceof SipServiceIncomingCallContext) {
            SipServiceIncomingCallContext ctx = (SipServiceIncomingCallContext)dialog.getApplicationData();
            ctx.getCallback().progress(SipCallCallback.Progress.END, null, null);
        } else {
           if (listener != null) {
               listener.callEnded(requestEvent);
           }
        }
        sendOKResponse(requestEvent);
    }

    // Only the CANCEL itself gets 200 here; any final response to the cancelled INVITE must come
    // from the listener's side.
    private void handleCancelRequest(RequestEvent requestEvent) {
        if (listener != null) {
            listener.callCancel(requestEvent);
        }
        sendOKResponse(requestEvent);
    }

    // The caller picks the status, for example 180 or 183. The dialog's application data must be
    // an ImsSipClient.ImsOutgoingVoiceCallContext, whose stored to-tag is put on this response. An
    // SDP body is added only when mediaStructure is non-null.
    public void sendCallRinging(
            RequestEvent requestEvent,
            ServerTransaction transaction,
            String imsi,
            String gwSerialNumber,
            int portNumber,
            String simNumber,
            MediaStructure mediaStructure,
            int statusCode) {
        // Send RINGING
        try {
            // The cast to the NIST SIPResponse is needed for setToTag, which the plain Response
            // interface lacks.
            SIPResponse response = (SIPResponse) messageFactory.createResponse(
                    statusCode,
                    requestEvent.getRequest());

            ImsSipClient.ImsOutgoingVoiceCallContext ctx = (ImsSipClient.ImsOutgoingVoiceCallContext)transaction.getDialog().getApplicationData();
            response.setToTag(ctx.getCallToTag());

            addUpmHeaders(response, imsi, gwSerialNumber, portNumber, simNumber);
            if (mediaStructure != null) {
                SessionDescription sdp = SdpConverter.getSessionDescription(mediaStructure);
                response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
            }

            transaction.sendResponse(response);
        }  catch (ParseException | InvalidArgumentException | SipException ex) {
            logger.error("Cannot send response", ex);
        }
    }

    // Sends a caller-chosen final status with the X-UPM headers and no body, which ends the
    // INVITE's server transaction.
    public void sendCallError(
            RequestEvent requestEvent,
            ServerTransaction transaction,
            String imsi,
            String gwSerialNumber,
            int portNumber,
            String simNumber,
            int statusCode) {
        // Send ERROR
        try {
            Response response = messageFactory.createResponse(
                    statusCode,
                    requestEvent.getRequest());
            addUpmHeaders(response, imsi, gwSerialNumber, portNumber, simNumber);
            transaction.sendResponse(response);
        }  catch (ParseException | InvalidArgumentException | SipException ex) {
            logger.error("Cannot send response", ex);
        }
    }

    // Each header is added only when its value is non-blank; null or whitespace-only values are
    // skipped. A parse failure is logged, and the response is still sent without these headers.
    private void addDeviceDetectionHeaders(Response response,  GatewayService.DeviceDetectionResult deviceDetectionData) {
        try {
            // Set detection result
            if (Strings.isNotBlank(deviceDetectionData.userAgent())) {
                response.addHeader(this.headerFactory.createHeader("X-UPM-Detect-Device", deviceDetectionData.userAgent()));
            }
            if (Strings.isNotBlank(deviceDetectionData.xAttService())) {
                response.addHeader(this.headerFactory.createHeader("X-ATT-Service", deviceDetectionData.xAttService()));
            }
        } catch (ParseException ex) {
            logger.error("Cannot add device detection headers", ex);
        }
    }

    // The detection result travels in headers on a 491 Request Pending, which is a final response,
    // so the INVITE ends without setting up a call.
    public void sendDeviceDetectionResult(
            RequestEvent requestEvent,
            ServerTransaction transaction,
            String imsi,
            String gwSerialNumber,
            int portNumber,
            String simNumber,
            GatewayService.DeviceDetectionResult deviceDetectionData) {
        // Send ERROR (device detection result)
        try {
            Response response = messageFactory.createResponse(
                    Response.REQUEST_PENDING,
                    requestEvent.getRequest());
            addUpmHeaders(response, imsi, gwSerialNumber, portNumber, simNumber);
            addDeviceDetectionHeaders(response, deviceDetectionData);
            transaction.sendResponse(response);
        }  catch (ParseException | InvalidArgumentException | SipException ex) {
            logger.error("Cannot send response", ex);
        }
    }

    // Sends 200 OK to the INVITE. Its Contact repeats the Request-URI the peer used, so the peer's
    // later in-dialog requests target that URI. Without a media structure the body is removed,
    // giving a 200 with no SDP.
    public void sendCallAnswer(
            RequestEvent requestEvent,
            ServerTransaction transaction,
            String imsi,
            String gwSerialNumber,
            int portNumber,
            String simNumber,
            MediaStructure mediaStructure) {
        // Answer on INVITE request
        try {
            Response response = messageFactory.createResponse(
                    Response.OK,
                    requestEvent.getRequest());
            response.setHeader(headerFactory.createContactHeader(addressFactory.createAddress(requestEvent.getRequest().getRequestURI())));

            addUpmHeaders(response, imsi, gwSerialNumber, portNumber, simNumber);

            if (mediaStructure != null) {
                SessionDescription sdp = SdpConverter.getSessionDescription(mediaStructure);
                response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
            } else {
                response.removeContent();
            }

            transaction.sendResponse(response);
        }  catch (ParseException | InvalidArgumentException | SipException ex) {
            logger.error("Cannot send response", ex);
        }
    }

    // Returns right away, usually still incomplete. handleUpdateResponse completes the future on a
    // final response, or processTimeout fails it on timeout. A failure while building or sending
    // fails it before it is returned.
    public CompletableFuture<MediaStructure> sendCallUpdate(
            Dialog dialog,
            MediaStructure mediaStructure) {
        CompletableFuture<MediaStructure> future = new CompletableFuture<>();
        try {
            Request updateRequest = dialog.createRequest(Request.UPDATE);
            SessionDescription sdp = SdpConverter.getSessionDescription(mediaStructure);
            updateRequest.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));

            ClientTransaction transaction = sipProvider.getNewClientTransaction(updateRequest);
            // The future is attached before sendRequest, so even a very fast response finds it.
            transaction.setApplicationData(future);
            transaction.sendRequest();
        }  catch (ParseException | SipException ex) {
            logger.error("Cannot send response", ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    // Sending through dialog.sendRequest lets the dialog apply its own CSeq and route set.
    // Failures are only logged.
    public void sendCallEnd(
            Dialog dialog) {
        try {
            Request byeRequest = dialog.createRequest(Request.BYE);
            ClientTransaction clientTransaction = this.sipProvider.getNewClientTransaction(byeRequest);
            dialog.sendRequest(clientTransaction);
        } catch (SipException ex) {
            logger.error("Cannot send request", ex);
        }
   }

    // Per-call state for calls started by startVoiceCall. As an inner class it can use the
    // enclosing service's provider. The dialog and transaction are filled in by
    // sendVoiceInviteRequest and replaced when a redirect sends a new INVITE.
    public class SipServiceIncomingCallContext {

        final SipCallCallback callback;
        final MediaStructure originatorMediaStructure;
        final String fromPhoneNumber, toPhoneNumber;
        /**
         * Stays null if the INVITE's transaction had no dialog.
         */
        Dialog sipDialog;
        /**
         * Always the latest INVITE transaction, which is what callCancel cancels.
         */
        ClientTransaction sipClientTransaction;

        final String imsi;
        final String gwSerialNumber;
        final int portNumber;
        final String simNumber;

        public SipServiceIncomingCallContext
            (
                SipCallCallback callback,
                MediaStructure originatorMediaStructure,
                String fromPhoneNumber,
                String toPhoneNumber,

                String imsi,
                String gwSerialNumber,
                int portNumber,
                String simNumber)
        {
            this.callback = callback;
            this.originatorMediaStructure = originatorMediaStructure;
            this.fromPhoneNumber = fromPhoneNumber;
            this.toPhoneNumber = toPhoneNumber;

            this.imsi = imsi;
            this.gwSerialNumber = gwSerialNumber;
            this.portNumber = portNumber;
            this.simNumber = simNumber;
        }

        /**
         * The BYE goes on the stored dialog, so it needs the call to have reached a dialog.
         */
        public void callEnded() {
            SipService.this.sendCallEnd(this.sipDialog);
        }

        /**
         * createCancel builds the CANCEL from the current INVITE transaction, so after a redirect
         * it cancels the redirected INVITE. Send failures are only logged.
         */
        public void callCancel() {
            try {
                Request cancelRequest = this.sipClientTransaction.createCancel();
                ClientTransaction cancelTid = SipService.this.sipProvider.getNewClientTransaction(cancelRequest);
                cancelTid.sendRequest();
            } catch (SipException ex) {
                logger.error("Cannot send CANCEL request.", ex);
            }
        }

        public SipCallCallback getCallback() {
            return callback;
        }

        public MediaStructure getOriginatorMediaStructure() {
            return originatorMediaStructure;
        }

        public String getFromPhoneNumber() {
            return fromPhoneNumber;
        }

        public String getToPhoneNumber() {
            return toPhoneNumber;
        }

        public Dialog getSipDialog() {
            return sipDialog;
        }

        public void setSipDialog(Dialog sipDialog) {
            this.sipDialog = sipDialog;
        }

        public ClientTransaction getSipClientTransaction() {
            return sipClientTransaction;
        }

        public void setSipClientTransaction(ClientTransaction sipClientTransaction) {
            this.sipClientTransaction = sipClientTransaction;
        }

        public String getImsi() {
            return imsi;
        }

        public String getGwSerialNumber() {
            return gwSerialNumber;
        }

        public int getPortNumber() {
            return portNumber;
        }

        public String getSimNumber() {
            return simNumber;
        }
    }

    // Builds the context and sends the INVITE at once toward the PBX, since the request URI
    // argument is null. Building or sending failures surface as a RuntimeException. Progress
    // arrives later through the callback, and the returned context lets the caller end or cancel
    // the call.
    public SipServiceIncomingCallContext startVoiceCall(
            String fromPhoneNumber,
            String toPhoneNumber,
            String imsi,
            String gwSerialNumber,
            int portNumer,
            String simNumber,
            MediaStructure mediaStructure,
            SipCallCallback callback
    ) {
        SipServiceIncomingCallContext ctx = new SipServiceIncomingCallContext(
                callback,
                mediaStructure,
                fromPhoneNumber,
                toPhoneNumber,
                imsi,
                gwSerialNumber,
                portNumer, simNumber
                );

        sendVoiceInviteRequest(ctx, null);

        return ctx;
    }

    // X-UPM-Port is always added, and the other headers only when their value is non-null. A
    // leading "TAG" is cut from the serial number, so "TAG12345" is sent as "12345".
    private void addUpmHeaders(Message message, String imsi, String sn, int portNumber, String simNumber) throws ParseException {
        message.addHeader(headerFactory.createHeader("X-UPM-Port", String.format("%d", portNumber)));
        if (sn != null) {
            if (sn.startsWith("TAG")) {
                sn = sn.substring(3);
            }
            message.addHeader(headerFactory.createHeader("X-UPM-GWSN", sn));
        }
        if (imsi != null) {
            message.addHeader(headerFactory.createHeader("X-UPM-SIM", imsi));
        }
        if (simNumber != null) {
            message.addHeader(headerFactory.createHeader("X-UPM-Number", simNumber));
        }
    }

    // With no request URI, the INVITE goes to the PBX; a redirect passes the Contact URI instead.
    // The To host follows the request URI host, while From always uses the PBX host. Via and
    // Contact use the detected media IP and the configured VoIP port. The context is attached to
    // the transaction and dialog before sending, so handleInviteResponse can find it.
    private void sendVoiceInviteRequest(SipServiceIncomingCallContext ctx, SipURI requestUri) {
        try {
            String pabxAddr = this.configuration.getPbxHost();
            if (requestUri == null) {
                requestUri = ((AddressFactoryImpl) this.addressFactory).createSipURI(String.format("sip:%s@%s;user=phone", ctx.getToPhoneNumber(), pabxAddr));
            }
            SipURI toUri = ((AddressFactoryImpl)this.addressFactory).createSipURI(String.format("sip:%s@%s;user=phone", ctx.getToPhoneNumber(), requestUri.getHost()));
            ToHeader toHeader = this.headerFactory.createToHeader(this.addressFactory.createAddress(toUri), null);

             // Create a new Request message Via Header is mandatory
            String branch = UUID.randomUUID().toString();
            ArrayList viaHeaders = new ArrayList();   // you can add more than 1 via, optional

            String myIp = this.sipStackService.detectMediaIp();
            ViaHeader viaHeader = this.headerFactory.createViaHeader(myIp, this.configuration.getiGateVoipPort(), ListeningPoint.UDP, branch);
            // An empty rport parameter asks the next hop to report the source port it saw.
            viaHeader.setParameter("rport", null);
            viaHeader.setParameter("transport", ListeningPoint.UDP);    // Force UDP transport
            viaHeaders.add(viaHeader);
            MaxForwardsHeader maxForwardsHeader = this.headerFactory.createMaxForwardsHeader(70);

            SipURI fromUri = ((AddressFactoryImpl)this.addressFactory).
                    createSipURI(String.format("sip:%s@%s;user=phone", ctx.getFromPhoneNumber(), pabxAddr));
            FromHeader fromHeader = this.headerFactory.createFromHeader(
                    this.addressFactory.createAddress(fromUri),
                    String.valueOf(random.nextInt()));
            CallIdHeader callIdHeader = this.sipProvider.getNewCallId();
            // CSeq comes from the shared counter, so a redirected INVITE gets the next number
            // rather than reusing one.
            CSeqHeader cSeqHeader = this.headerFactory.createCSeqHeader(getSequense(), Request.INVITE);

            // Create the request.
            Request request = this.messageFactory.createRequest(
                    requestUri,
                    Request.INVITE,
                    callIdHeader,
                    cSeqHeader,
                    fromHeader,
                    toHeader,
                    viaHeaders,
                    maxForwardsHeader);

            Address address = this.addressFactory.createAddress("sip:" + requestUri.getHost() + ":" + (requestUri.getPort() > 0 ? requestUri.getPort() : ListeningPoint.PORT_5060));
            SipURI sipURI = (SipURI) address.getURI();
            sipURI.setLrParam();
            RouteHeader routeHeader = this.headerFactory.createRouteHeader(this.addressFactory.createAddress(sipURI));
            request.addHeader(routeHeader);

            request.addHeader(this.headerFactory.createHeader("Accept-Contact", "*"));

            SipURI contactUri = ((AddressFactoryImpl) this.addressFactory).createSipURI(String.format("sip:%s:%s", myIp, this.configuration.getiGateVoipPort()));
            ContactHeader contactHeader = this.headerFactory.createContactHeader(this.addressFactory.createAddress(contactUri));
            request.addHeader(contactHeader);
            request.addHeader(this.headerFactory.createAllowHeader("INVITE, ACK, CANCEL, BYE, UPDATE, INFO, PRACK"));

            SessionExpiresHeader sessionExpiresHeader = new SessionExpires();
            // Proposes a session interval of 1800 seconds.
            sessionExpiresHeader.setExpires(1800);
            request.addHeader(sessionExpiresHeader);

            AcceptList acceptList = new AcceptList();
            acceptList.add((Accept) this.headerFactory.createAcceptHeader("application", "sdp"));
            request.addHeader(acceptList);

            request.addHeader(this.headerFactory.createHeader("P-Early-Media", "supported"));

            addUpmHeaders(request, ctx.getImsi(), ctx.getGwSerialNumber(), ctx.getPortNumber(), ctx.getSimNumber());

            SessionDescription sessionDescription = SdpConverter.getSessionDescription(ctx.getOriginatorMediaStructure());
            ContentTypeHeader contentType = this.headerFactory.createContentTypeHeader("application", "sdp");
            request.setContent(sessionDescription, contentType);

            // The context is stored before sendRequest so the first response can reach it. When
            // getDialog returns null, handleInviteResponse cannot find the context and drops that
            // call's responses.
            ClientTransaction transaction = this.sipProvider.getNewClientTransaction(request);
            transaction.setApplicationData(ctx);
            ctx.setSipClientTransaction(transaction);
            Dialog dialog = transaction.getDialog();
            if (dialog != null) {
                dialog.setApplicationData(ctx);
                ctx.setSipDialog(dialog);
            }
            transaction.sendRequest();
        } catch (ParseException | InvalidArgumentException | SipException ex) {
            logger.error("Sip INVITE creation error.", ex);
            // The wrapped exception reaches startVoiceCall's caller, or, on a redirect,
            // handleRedirect's catch, which reports ERROR.
            throw new RuntimeException(ex);
        }
    }

    // Plain field assignment; events that arrive before this is called find no listener and skip
    // those notifications.
    public void setListener(SipServiceListener listener) {
        this.listener = listener;
    }
}
