/*
 * Bridges SMS carried over IMS between the SIP side and the gateway's listeners. Incoming payloads
 * enter through handleIncomingMessage as 3GPP RP messages or 3GPP2 PDUs. Deliver PDUs become
 * IncomingSms objects; concatenated parts are gathered in a map until complete, WAP-push content
 * goes to the MMS service, and status reports become delivery-report records. Outgoing messages
 * enter through processOutgoingSms and are sent asynchronously; each reference waits in two shared
 * maps until an RP-ACK, RP-ERROR, failed SIP response or timeout settles its future, and then a
 * submit report goes to the listeners. init must run before start, which launches the audit thread
 * that drops stale partial concatenations.
 */
package upm.virtualgateway.ims.sms;

import com.cloudhopper.commons.charset.CharsetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.cdmasms.CdmaPduDecoder;
import upm.cdmasms.MessageInfo3gpp2;
import upm.simsystem.gsm0340.Address;
import upm.simsystem.gsm0340.InformationElement;
import upm.simsystem.gsm0340.Pdu;
import upm.simsystem.gsm0340.PduConstants;
import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.PduParser;
import upm.simsystem.gsm0340.PduUtils;
import upm.simsystem.gsm0340.SmsDeliverPdu;
import upm.simsystem.gsm0340.SmsStatusReportPdu;
import upm.ts24011.RPAddress;
import upm.ts24011.RPMessage;
import upm.ts24011.RPMessageDirection;
import upm.virtualgateway.Configuration;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.gw.SendCallProcessingContext;
import upm.virtualgateway.gw.SendCallProcessingState;
import upm.virtualgateway.ims.ImsService;
import upm.virtualgateway.ims.ImsSipClient;
import upm.virtualgateway.mms.MmsIndication;
import upm.virtualgateway.mms.MmsService;
import upm.virtualgateway.utils.Executor;

/**
 * Spring singleton named "sms", created after the configuration, mms and ims beans so that its
 * autowired fields can be used in init.
 */
@Service("sms")
@Qualifier("sms")
@DependsOn({"configuration", "mms", "ims"})
public class SmsService implements ImsSmsListener {

    private final static Logger logger = LogManager.getLogger(SmsService.class.getName());

    // Values of the low four bits of the context's advanced field; sendMessage uses them to choose
    // between UTF-8 text it must encode and a ready-made TPDU.
    private static final int SMS_TEXT = 0;
    private static final int SMS_PDU = 1;

    // The top byte of a delivery report's flag word holds the TP-Status, e.g. status 0x45 becomes
    // 0x45000000 before the OK/ERR bit is added.
    private static final int FLAG_STATUS_MASK = 0xff000000;
    private static final int FLAG_STATUS_SHIFT = 24;

    // Two-digit year, then month, day, hour, minute and second, used for the TP-SCTS and TP-DT
    // fields of the delivery-report text.
    private static final String DLR_TS_FORMAT = "yyMMddHHmmss";

    @Autowired
    private Configuration configuration;

    @Autowired
    private MmsService mmsService;

    @Autowired
    private ImsService imsService;

    // Listeners are notified in registration order. The list has no locking and is iterated by
    // incoming-message handling and by send completions on executor threads.
    private List<SmsServiceListener> messageListeners = new ArrayList<>();

    public void addIncomingSmsListener(SmsServiceListener smsEventListener) {
        messageListeners.add(smsEventListener);
    }

    // Read by the audit loop on every pass; release clears it, and the loop ends within about one
    // wait period.
    private boolean running = true;

    // Partial concatenations keyed by makeIncomingConcatenatedMapKey. An entry is put only when
    // the first part of a set arrives, so the age the audit checks runs from that part, not from
    // the latest one.
    private Map<String, TimestampObjectHolder<IncomingSmsConcatenationHolder>> incomingSmsConcatenationMap = new ConcurrentHashMap<>();

    // All three values are in milliseconds; init replaces the two timeouts with configured seconds
    // times 1000, e.g. 300 s becomes 300000 ms.
    private int auditInterval = 1000;
    private int concatenatedPartsTimeout = 300000;      //5 minutes
    private int outgoingSmsTimeout = 30000;     // 30 seconds

    // Static because the static makeIncomingSms builders read it. init sets it, so the last
    // initialised instance decides the value.
    private static boolean addSmscInPdu = false;

    // Ties the RP message reference of one sent segment to the SIP call id that carried it and to
    // the future that reports its outcome.
    private record MessageRecord(int msgRef, String callId, CompletableFuture<Void> future) {
    }

    // Two indexes of the same records: by "port_reference" for RP-ACK and RP-ERROR, and by call id
    // for failed SIP responses. Every path that removes a record from one map also removes it from
    // the other; lookups by reference take the lock on awaitingMessagesByRef.
    private Map<String, MessageRecord> awaitingMessagesByRef = new ConcurrentHashMap<>();
    private Map<String, MessageRecord> awaitingMessagesByCallId = new ConcurrentHashMap<>();

    // Converts the configured waits from seconds to milliseconds and copies the SMSC-in-PDU switch
    // before any message is handled.
    @PostConstruct
    public void init() {
        running = true;
        concatenatedPartsTimeout = configuration.getConcatPartsWaitTime() * 1000;
        outgoingSmsTimeout = configuration.getScWaitTime() * 1000;
        addSmscInPdu = configuration.isAddSmscInPdu();
    }

    // A Thread can be started only once, so a second call throws IllegalThreadStateException.
    public void start() {
        auditThread.start();
    }

    // Only clears the flag; the audit thread sees it after its current wait of up to one second.
    @PreDestroy
    public void release() {
        running = false;
    }

    // Drops partial concatenations older than concatenatedPartsTimeout; with the 300000 ms
    // default, a set begun at time t is removed by the first audit after t + 300000. Parts already
    // passed to listeners are not recalled. Removing through the iterator is allowed while other
    // threads update the ConcurrentHashMap.
    private void auditIncomingSmsConcatenationTimeout() {
        long currentTime = System.currentTimeMillis();

        Iterator<Map.Entry<String, TimestampObjectHolder<IncomingSmsConcatenationHolder>>> it = incomingSmsConcatenationMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TimestampObjectHolder<IncomingSmsConcatenationHolder>> entry = it.next();
            if (currentTime - entry.getValue().getTimestamp() > concatenatedPartsTimeout) {
                logger.debug("Removing stale SMS concatenation record {}", entry.getKey());
                it.remove();
            }
        }
    }

    // ============= AUDIT ================
    private Thread auditThread = new Thread(() -> {
        // Starting at 0 makes the first pass audit at once. Each later audit runs only when more
        // than auditInterval ms have passed since the previous one.
        long lastExecutedAudit = 0;

        if (running) {
            running = true;

            while (running) {
                long currentTime = System.currentTimeMillis();

                if ((currentTime - auditInterval) > lastExecutedAudit) {
                    auditIncomingSmsConcatenationTimeout();
                    lastExecutedAudit = currentTime;
                }
                try {
                    // Inside the lambda, this is the enclosing SmsService, so the thread waits on
                    // the service's own monitor for up to one second.
                    synchronized (this) {
                        this.wait(1000);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt is only logged, and the loop keeps running while the flag stays
                    // set.
                    logger.error(ex);
                }
            }
        }
    }, "SMS Audit");

    // True when any 16-bit application-port element has a destination port, read big-endian from
    // its first two bytes, equal to the WAP push port. A missing header list gives false.
    private static boolean parseWap(List<InformationElement> ieList) {
        if (ieList != null) {
            return ieList.stream().anyMatch(h -> h.getIdentifier() == PduConstants.IEI_PORT_16BIT && ByteBuffer.wrap(h.getData(), 0, 2).getShort() == PduConstants.PORT_WAP_PUSH);
        } else {
            return false;
        }
    }

    // Builds an IncomingSms from a GSM 03.40 SMS-DELIVER. The PDU flag is always set, and the
    // concatenation-part flag is added when the user data header carries a concatenation element.
    // The payload is binary user data for WAP and unpacked text with its charset otherwise; both
    // are set only when a header is present. The message text stays "c" for WAP or concatenated
    // parts, which the caller replaces or forwards as is.
    private static IncomingSms makeIncomingSms(Port port, RPAddress smsc, int messageReference, SmsDeliverPdu pdu) throws PduParser.PduParseException, PduGenerator.PduGeneratorException, IOException {
        IncomingSms sms = new IncomingSms();
        int flag = SmsInfoFlag.INFO_FLAG_PDU.getValue();
        String smsText = "c";

        if (pdu.isTpUserDataHeaderIndicator()) {
            List<InformationElement> ieList = PduParser.parseUserDataHeader(pdu.getTpUserData());
            sms.setWap(parseWap(ieList));

            PduUtils.ConcatenationHeader concatenationHeader = PduUtils.parseConcatenationHeader(ieList);
            if (concatenationHeader != null) {
                flag |= SmsInfoFlag.INFO_FLAG_CONC_PART.getValue();

                int refrn = concatenationHeader.getConcatinationReference();
                int msgnr = concatenationHeader.getTotalParts();
                int seqnr = concatenationHeader.getPartNumber();

                sms.setConcatenationReference(refrn);
                sms.setConcatenationTotalParts(msgnr);
                sms.setConcatenationPartNumber(seqnr);

                // Packs reference, part number and total into the form IncomingSms keeps as its
                // PDU info.
                PduInfoFlag pduInfoFlag = new PduInfoFlag(refrn, seqnr, msgnr);
                sms.setPduInfo(pduInfoFlag.encode());
            }

            if (sms.isWap()) {
                PduParser.UserData userData = PduParser.parseBinaryUserData(pdu.getTpUserData());
                sms.setUserDataPayload(userData.getData());
            } else {
                PduParser.DecodedUserData userData = PduParser.parseTextUserData(pdu.getTpUserData(), pdu.getTpDataCodingScheme());
                sms.setUserDataPayload(userData.getUnpackedData());
                sms.setCharset(SmsPayloadUtils.extractCharset(pdu.getTpDataCodingScheme()));
            }

            // Only a standalone text message gets its full text here; concatenated text is
            // assembled later in handleSmsDeliver from the payloads.
            if (!sms.isWap() && !sms.isConcatenated()) {
                smsText = "%@%" + PduParser.encodeTextUserData(pdu.getTpUserData(), pdu.getTpDataCodingScheme());
            }
        } else {
            smsText = "%@%" + PduParser.encodeTextUserData(pdu.getTpUserData(), pdu.getTpDataCodingScheme());
        }

        sms.setImsi(port.getImsi());

        // International numbers get a "00" prefix, e.g. international 4912345 becomes 004912345;
        // other numbers keep the bare digits.
        String address = (pdu.getTpOriginatingAddress().getTypeOfNumber() == Address.TypeOfNumber.International_number ? "00" : "") + pdu.getTpOriginatingAddress().getAddressValue();
        sms.setAddress(address);
        sms.setAddressType(pdu.getTpOriginatingAddress().getTypeOfAddress());
        sms.setCreated(pdu.getTpServiceCentreTimeStamp());
        sms.setPortId(port.getPortId());
        sms.setMessage(smsText);
        // With the switch on, the stored PDU carries the SMSC address from the RP layer in front
        // of the TPDU; otherwise it holds only the re-encoded TPDU.
        if (addSmscInPdu) {
            sms.setPdu(SmsPayloadUtils.generatePduFromTpdu(smsc, pdu));
        } else {
            sms.setPdu(PduGenerator.generateBytes(pdu));
        }

        sms.setFlags(flag);
        sms.setMessageReference(messageReference);

        return sms;
    }

    // Builds an IncomingSms from a decoded 3GPP2 message, marked with both the PDU and 3GPP2
    // flags. A positive concatenation count adds the part flag and the reference, total and part
    // number. The message reference is set to the concatenation reference number, and the
    // service-centre time is read as UTC. The PDU bytes are not set here; handleIncomingMessage
    // adds them.
    private static IncomingSms makeIncomingSms(Port port, MessageInfo3gpp2 msgInfo) throws IOException, PduParser.PduParseException {
        IncomingSms sms = new IncomingSms();
        int flag = SmsInfoFlag.INFO_FLAG_PDU.getValue() | SmsInfoFlag.INFO_FLAG_3GPP2.getValue();
        String smsText = "c";

        sms.setWap(msgInfo.isWap());

        if (msgInfo.getConc_sms() > 0) {
            flag |= SmsInfoFlag.INFO_FLAG_CONC_PART.getValue();

            int refrn = msgInfo.getConc_refnr();
            int msgnr = msgInfo.getConc_msgnr();
            int seqnr = msgInfo.getConc_seqnr();

            sms.setConcatenationReference(refrn);
            sms.setConcatenationTotalParts(msgnr);
            sms.setConcatenationPartNumber(seqnr);

            PduInfoFlag pduInfoFlag = new PduInfoFlag(refrn, seqnr, msgnr);
            sms.setPduInfo(pduInfoFlag.encode());
        }

        if (!sms.isWap() && !sms.isConcatenated()) {
            smsText = "%@%" + new String(msgInfo.getMessage(), StandardCharsets.UTF_8);
        }

        sms.setImsi(port.getImsi());
        // The originating address is stored as its ASCII characters, with no "00" prefix.
        String address = new String(msgInfo.getOad(), StandardCharsets.US_ASCII);
        sms.setAddress(address);
        sms.setCreated(msgInfo.getScTs().atZone(ZoneId.of("UTC")));
        sms.setPortId(port.getPortId());
        sms.setMessage(smsText);
        sms.setUserDataPayload(msgInfo.getUserDataPayload());

        sms.setFlags(flag);
        sms.setMessageReference(msgInfo.getConc_refnr());
        sms.setCharset(msgInfo.getCharset());

        return sms;
    }

    // Standalone check that decodes one fixed 3GPP2 hex PDU with TRACE logging and logs the
    // decoded fields and the IncomingSms built from them.
    public static void main(String[] args) throws IOException, PduParser.PduParseException, PduGenerator.PduGeneratorException, CdmaPduDecoder.DecodeException {
        Configurator.setRootLevel(Level.TRACE);

        Port port = new Port(0);

        String s = "0000021005020702a5c52a90d0c008340003126ba801254940280018a81016f103d3d5e1769f39079ad87196bf4babc8ce2276de5d0595ef653678d80306240209045611";
        MessageInfo3gpp2 info3gpp2 = CdmaPduDecoder.decode(HexFormat.of().parseHex(s));
        logger.debug("MessageInfo3gpp2: {}", info3gpp2.toString());
        IncomingSms sms = makeIncomingSms(port, info3gpp2);
        logger.debug("sms: {}", sms.toString());
    }

    // Gives keys of the form imsi_address_reference, so parts from different SIMs or senders that
    // reuse a reference number are never merged.
    private static String makeIncomingConcatenatedMapKey(IncomingSms sms) {
        return String.format("%s_%s_%d", sms.getImsi(), sms.getAddress(), sms.getConcatenationReference());
    }

    // E.g. port 3 and reference 17 give "3_17", so equal references on different ports stay apart.
    private static String makeAwaitingMessagesMapKey(int portId, int messageReference) {
        return String.format("%d_%d", portId, messageReference);
    }

    // Routes one incoming message. Concatenated parts are collected until their set is complete,
    // standalone WAP content goes to the MMS path, and other messages go straight to the
    // listeners.
    private void handleSmsDeliver(Port port, IncomingSms sms) throws PduParser.PduParseException, PduGenerator.PduGeneratorException, IOException {
        logger.debug("{}: Incoming SMS received - {}", port, sms.toString());
        if (sms.isConcatenated()) {
            String concatenationKey = makeIncomingConcatenatedMapKey(sms);
            IncomingSmsConcatenationHolder incomingSmsConcatenationHolder = null;
            boolean isAllCollected;
            // Lookup, creation, adding and the completeness check run under one lock, so two parts
            // arriving together cannot create two holders for one key. A complete set is removed
            // at once, so a late duplicate starts a new holder.
            synchronized (incomingSmsConcatenationMap) {
                TimestampObjectHolder<IncomingSmsConcatenationHolder> tsObjHolder = incomingSmsConcatenationMap.get(concatenationKey);
                if (tsObjHolder != null) {
                    incomingSmsConcatenationHolder = tsObjHolder.get();
                }

                if (incomingSmsConcatenationHolder == null) {
                    incomingSmsConcatenationHolder = new IncomingSmsConcatenationHolder(sms.getConcatenationTotalParts());
                    incomingSmsConcatenationMap.put(concatenationKey, new TimestampObjectHolder<>(incomingSmsConcatenationHolder));
                }

                incomingSmsConcatenationHolder.add(sms);

                isAllCollected = incomingSmsConcatenationHolder.isAllCollected();
                if (isAllCollected) {
                    incomingSmsConcatenationMap.remove(concatenationKey);
                }
            }

            // The joined payload is built outside the lock from the holder's parts. Only the
            // thread that completed the set gets here, because the entry is already removed.
            if (isAllCollected) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (IncomingSms part : incomingSmsConcatenationHolder.getParts()) {
                    baos.write(part.getUserDataPayload());
                }

                IncomingSms firstPart = incomingSmsConcatenationHolder.getFirstPart();
                // WAP sets have their push header stripped and are reported with the first part's
                // sender address.
                if (sms.isWap()) {
                    byte[] fullMessage = cleanWapHeader(baos.toByteArray());
                    sendMmsReceiveEvent(port, firstPart.getAddress(), fullMessage);
                } else {
                    // For text, the part that completed the set gets the last-part flag and the
                    // full decoded text, e.g. payloads "Hel" and "lo" give "%@%Hello". That single
                    // event carries the whole message.
                    int flag = sms.getFlags() | SmsInfoFlag.INFO_FLAG_CONC_LAST.getValue();
                    sms.setFlags(flag);
                    sms.setMessage("%@%" + CharsetUtil.decode(baos.toByteArray(), sms.getCharset()));
                    messageListeners.forEach(l -> l.incomingSmsRecieve(sms));
                }
            } else if (!sms.isWap()) {
                messageListeners.forEach(l -> l.incomingSmsRecieve(sms));
            }
        } else if (sms.isWap()) {
            byte[] fullMessage = cleanWapHeader(sms.getUserDataPayload());
            sendMmsReceiveEvent(port, sms.getAddress(), fullMessage);
        } else {
            messageListeners.forEach(l -> l.incomingSmsRecieve(sms));
        }
    }

    // Turns an SMS-STATUS-REPORT into an IncomingSms with the status in the top flag byte. Any
    // non-zero status sets the error flag, e.g. status 0x41 gives flag 0x41000000 plus the error
    // bit and text "SMS-STATUS-REPORT:ERR(0x41);TP-SCTS:…;TP-DT:…;TP-MR:n". Zero sets the OK flag.
    private void handleSmsStatusReport(Port port, int messageReference, SmsStatusReportPdu statusReportPdu) {
        IncomingSms dlr = new IncomingSms();

        dlr.setImsi(port.getImsi());

        String address = (statusReportPdu.getTpRecipientAddress().getTypeOfNumber() == Address.TypeOfNumber.International_number ? "00" : "") +
                statusReportPdu.getTpRecipientAddress().getAddressValue();
        dlr.setAddress(address);

        dlr.setAddressType(statusReportPdu.getTpRecipientAddress().getTypeOfAddress());
        dlr.setCreated(statusReportPdu.getTpServiceCentreTimeStamp());
        dlr.setPortId(port.getPortId());

        int status = statusReportPdu.getTpStatus();
        int flag = (status << FLAG_STATUS_SHIFT) & FLAG_STATUS_MASK;

        String text = null;
        String scts = statusReportPdu.getTpServiceCentreTimeStamp().format(DateTimeFormatter.ofPattern(DLR_TS_FORMAT));
        String dt = statusReportPdu.getTpDischargeTime().format(DateTimeFormatter.ofPattern(DLR_TS_FORMAT));

        if (status > 0) {
            flag |= SmsInfoFlag.INFO_FLAG_DLR_ERR.getValue();
            text = String.format("SMS-STATUS-REPORT:ERR(0x%x);TP-SCTS:%s;TP-DT:%s;TP-MR:%d", status, scts, dt, statusReportPdu.getTpMessageReference());
        } else {
            flag |= SmsInfoFlag.INFO_FLAG_DLR_OK.getValue();
            text = String.format("SMS-STATUS-REPORT:OK;TP-SCTS:%s;TP-DT:%s;TP-MR:%d", scts, dt, statusReportPdu.getTpMessageReference());
        }

        dlr.setMessage(text);
        dlr.setFlags(flag);

        logger.debug("{}: Incoming StatusReport received - {}", port, dlr.toString());
        messageListeners.forEach(l -> l.incomingSmsRecieve(dlr));
    }

    @Override
    public void handleIncomingMessage(Port port, byte[] payload, ImsSmsType payloadType, String callId, ImsSmsListenerCallback callback) {
        try {
            if (ImsSmsType.SMS_3GPP == payloadType) {
                RPMessage message = RPMessage.parse(RPMessageDirection.NtoMS, payload);
                logger.debug("{}: RPMessage received: {}", port, message.toString());
                byte[] data = message.getUserData();
                byte[] messagePayload;

                switch (message.getType()) {
                    case RP_DATA:
                        RPAddress smscAddress = message.getOriginatorAddress();
                        // Read as unsigned, so a reference byte of 0xC8 becomes 200 rather than
                        // -56 and matches the int references used as map keys.
                        int messageReference = Byte.toUnsignedInt(message.getMessageReference());
                        messagePayload = SmsPayloadUtils.generateDeliverReportPayload(messageReference);

                        // The deliver report goes back through the callback before the TPDU is
                        // parsed, so the network is answered even if parsing or delivery below
                        // fails.
                        callback.handle(messagePayload);

                        Pdu pdu = PduParser.parse(data);
                        // Other TP message types inside RP-DATA are acknowledged but otherwise
                        // ignored.
                        if (pdu.getTpMessageTypeIndicator() == PduConstants.TpMti.TP_MTI_SMS_DELIVER) {
                            IncomingSms sms = makeIncomingSms(port, smscAddress, messageReference, (SmsDeliverPdu) pdu);
                            handleSmsDeliver(port, sms);
                        } else if (pdu.getTpMessageTypeIndicator() == PduConstants.TpMti.TP_MTI_SMS_STATUS_REPORT) {
                            handleSmsStatusReport(port, messageReference, (SmsStatusReportPdu) pdu);
                        }

                        break;
                    // Settles the outgoing segment with this reference on this port. The record is
                    // found by reference and then removed from the call-id index too; completing
                    // its future normally lets sendMessage's combined future progress.
                    case RP_ACK: {
                        messageReference = Byte.toUnsignedInt(message.getMessageReference());
                        String key = makeAwaitingMessagesMapKey(port.getPortId(), messageReference);
                        MessageRecord rec;
                        synchronized (awaitingMessagesByRef) {
                            rec = awaitingMessagesByRef.remove(key);
                        }
                        if (rec != null) {
                            awaitingMessagesByCallId.remove(rec.callId());
                            rec.future().complete(null);
                        } else {
                            logger.warn("{}: Could not find SMS callback for message reference {}", port, messageReference);
                        }
                        break;
                    }
                    // Like RP-ACK, but the future fails with a message that includes the RP cause
                    // value.
                    case RP_ERROR: {
                        messageReference = Byte.toUnsignedInt(message.getMessageReference());
                        int messageCause = message.getCauseValue().getValue();
                        String key = makeAwaitingMessagesMapKey(port.getPortId(), messageReference);
                        MessageRecord rec;
                        synchronized (awaitingMessagesByRef) {
                            rec = awaitingMessagesByRef.remove(key);
                        }
                        if (rec != null) {
                            awaitingMessagesByCallId.remove(rec.callId());
                            rec.future().completeExceptionally(new RuntimeException(String.format("SMS %d failed with cause %s", messageReference, messageCause)));
                        } else {
                            logger.warn("{}: Could not find SMS callback for call {}", port, callId);
                            awaitingMessagesByCallId.remove(callId);
                        }
                        break;
                    }
                    case RP_RESERVED:
                    case RP_SMMA:
                        logger.warn("{}: RPMessage type {} is not supported.", port, message.getType());
                        break;
                    default:
                        // Thrown inside the try, so it ends up only in the error log.
                        throw new IllegalArgumentException("Unexpected value: " + message.getType());
                }
            } else if (ImsSmsType.SMS_3GPP2 == payloadType) {
                MessageInfo3gpp2 message = CdmaPduDecoder.decode(payload);
                IncomingSms sms = makeIncomingSms(port, message);
                // When the SMSC is meant to be in the PDU, a single 0x00 byte is put in front of
                // the 3GPP2 payload, e.g. 40 bytes become 41.
                if (addSmscInPdu) {
                    byte[] csCombined = new byte[payload.length + 1];
                    ByteBuffer buffer = ByteBuffer.wrap(csCombined).put(new byte[]{0x00}).put(payload);
                    sms.setPdu(buffer.array());
                } else {
                    sms.setPdu(payload);
                }

                handleSmsDeliver(port, sms);
            }
        } catch (Exception ex) {
            logger.error("{}: Cannot parse sms payload: {}", port, (payload != null ? HexFormat.of().formatHex(payload) : ""), ex);
        }
    }

    @Override
    public void handleOutgoingMessageResponse(Port port, String callId, OutgoingMessageResponseType responseType) {
        switch (responseType) {
            case FAILED:
                MessageRecord messageRecord;
                synchronized (awaitingMessagesByRef) {
                    messageRecord = awaitingMessagesByCallId.remove(callId);
                }
                if (messageRecord != null) {
                    String key = makeAwaitingMessagesMapKey(port.getPortId(), messageRecord.msgRef);
                    awaitingMessagesByRef.remove(key);
                    messageRecord.future.completeExceptionally(new RuntimeException(String.format("SMS failed to send")));
                } else {
                    logger.warn("{}: Could not find SMS callback for call {}", port, callId);
                }
                break;
            case ACCEPTED:
                logger.debug("{}: SMS sent successfully call {}", port, callId);
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + responseType);
        }
    }

    // Hands the reassembled WAP body to the MMS service first and then to every listener's MMS
    // callback.
    private void sendMmsReceiveEvent(Port port, String oad, byte[] pdu) {
        MmsIndication mmsIndication = new MmsIndication(port);
        mmsIndication.setOad(oad);
        mmsIndication.setPdu(pdu);

        mmsService.sendMmsEvent(mmsIndication);
        messageListeners.forEach(l -> l.incomingMmsRecieve(mmsIndication));
    }

    // Returns what follows the WAP header: two bytes, a header-length byte, then that many header
    // bytes. E.g. [a, b, 2, h1, h2, x, y] gives [x, y]. Short or empty input gives an empty array,
    // because read returns -1 and skipping a negative count skips nothing.
    private static byte[] cleanWapHeader(byte[] pdu) {
        ByteArrayInputStream bais = new ByteArrayInputStream(pdu);

        bais.skip(2);   // skip the two bytes before the header length
        int wapHeaderLen = bais.read();
        bais.skip(wapHeaderLen);
        return bais.readAllBytes();
    }

    // Writes the final submit state into the context: connected with causes 16/100 on success,
    // max-retry with 144/244 on failure, and mode 5 in both cases. Then it notifies each listener.
    public void sendSmsSubmitResult(SendCallProcessingContext ctx, boolean success) {
        ctx.setState(success ? SendCallProcessingState.STATE_CONNECTED.getValue() : SendCallProcessingState.STATE_MAX_RETRY.getValue());
        ctx.setCause(success ? 16 : 144);
        ctx.setCause2(success ? 100 : 244);
        ctx.setMode(5);

        for (SmsServiceListener listener : messageListeners) {
            listener.submitReportRecieve(ctx);
        }
    }

    // A true result only means the send was queued on the shared executor; the outcome comes later
    // through submitReportRecieve. An iGate call id is assigned even when no IMS client exists for
    // the port, and in that case no submit report is sent.
    public boolean processOutgoingSms(Port port, SendCallProcessingContext sendCallProcessingContext) {
        Optional<ImsSipClient> imsClientOpt = imsService.getImsClient(port.getPortId());
        sendCallProcessingContext.setiGateCallId(imsService.generateNewIGateCallId());
        if (imsClientOpt.isPresent()) {
            ImsSipClient imsClient = imsClientOpt.get();
            // This reference is the carrier message id kept in the context. Text segments take
            // fresh references below; a raw PDU uses this one directly.
            int carrierMsgId = imsClient.generateMessageReference();
            sendCallProcessingContext.setCarrierMsgId(carrierMsgId);
            CompletableFuture.runAsync(()->sendMessage(imsClient, port, sendCallProcessingContext), Executor.getExecutor());
            return true;
        } else {
            logger.error("{}: No ims client found for port.", port);
            return false;
        }
    }

    // Runs on an executor thread. It picks the message type from the low four bits of advanced,
    // e.g. 0x31 gives 1 and so SMS_PDU. It then sends one or more RP-DATA payloads and reports a
    // single submit result once their futures settle.
    private void sendMessage(ImsSipClient client, Port port, SendCallProcessingContext sendCallProcessingContext) {
        try {
            int messageReference = sendCallProcessingContext.getCarrierMsgId();
            int advanced = sendCallProcessingContext.getAdvanced();
            String smsc = port.getSmsCenterNumber();
            byte[] content = sendCallProcessingContext.getContent();

            switch (advanced & 0x0f) {
                case SMS_TEXT -> {
                    String dad = sendCallProcessingContext.getDad();

                    String messageText = new String(content, StandardCharsets.UTF_8);
                    // A "%@%" or "%D%" marker is three characters and is removed before encoding,
                    // so it is never sent as text.
                    if (messageText.startsWith("%@%")) {
                        messageText = messageText.substring(3);
                    } else if (messageText.startsWith("%D%")) {
                        messageText = messageText.substring(3);
                    }

                    // 0x00 selects packed GSM 7-bit segments; any other value selects UCS-2
                    // segments, which hold fewer characters each.
                    byte dataCoding = PduUtils.selectEncoding(messageText);

                    List<PduGenerator.UserData> segments;
                    try {
                        if (dataCoding == 0x00) {
                            segments = PduGenerator.generateGsm7UserData(messageReference, messageText);
                        } else {
                            segments = PduGenerator.generateUcs2UserData(messageReference, messageText);
                        }
                    } catch (PduGenerator.PduGeneratorException ex) {
                        logger.error("{}: Cannot generate user data.", port, ex);
                        sendSmsSubmitResult(sendCallProcessingContext, false);
                        return;
                    }

                    ArrayList<CompletableFuture<Void>> futures = new ArrayList<>(segments.size());
                    for (PduGenerator.UserData segment : segments) {
                        int msgRef = client.generateMessageReference();
                        // Each segment gets its own RP reference from the client, so each waits
                        // for its own acknowledgement. The multipart argument is true only when
                        // there is more than one segment.
                        byte[] payload = SmsPayloadUtils.generateSubmitPayloadForSegment(segment, msgRef, dad, smsc, dataCoding, segments.size() > 1);
                        logger.debug("{}: MESSAGE payload: {}", port, HexFormat.of().formatHex(payload));
                        futures.add(sendSms(client, port, msgRef, payload, outgoingSmsTimeout));
                    }

                    // allOf completes only after every segment has settled. Success is reported
                    // only if all were acknowledged; one RP-ERROR, failed response or timeout
                    // gives a single failure report.
                    CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                            .thenAccept((result) -> sendSmsSubmitResult(sendCallProcessingContext, true))
                            .exceptionally((ex) -> {
                                sendSmsSubmitResult(sendCallProcessingContext, false);
                                return null;
                            });
                }

                case SMS_PDU -> {
                    // The caller's TPDU is wrapped with the port's SMSC number under the carrier
                    // message id as RP reference.
                    byte[] payload = SmsPayloadUtils.generateSubmitPayloadForPdu(messageReference, smsc, content);

                    logger.debug("{}: MESSAGE payload: {}", port, HexFormat.of().formatHex(payload));

                    sendSms(client, port, messageReference, payload, outgoingSmsTimeout)
                             .thenAccept((result) -> sendSmsSubmitResult(sendCallProcessingContext, true))
                            .exceptionally((ex) -> {
                                sendSmsSubmitResult(sendCallProcessingContext, false);
                                return null;
                            });
                }

                // An unknown type is only logged, and no submit result is reported for it.
                default -> logger.error("{}: Unsupported SMS Type", port);
            }
        } catch (Exception ex) {
            // Any other error before the sends settle is reported as one failed submit.
            logger.error("{}: Failed to send message: ", port, ex);
            sendSmsSubmitResult(sendCallProcessingContext, false);
        }
    }

    private CompletableFuture<Void> sendSms(ImsSipClient client, Port port, int msgRef, byte[] messageContent, int timeout) {
        // orTimeout fails the future with a TimeoutException after the given milliseconds, e.g.
        // 30000 ms, unless an answer settles it first.
        CompletableFuture<Void> future = new CompletableFuture<Void>().orTimeout(timeout, TimeUnit.MILLISECONDS);
        String key = makeAwaitingMessagesMapKey(port.getPortId(), msgRef);

        // A key that is already present means that reference on this port is still waiting for an
        // answer. The new send is failed and the earlier record stays. The send and the record are
        // made under the lock that the answers take, so an early RP-ACK still finds the record.
        synchronized (awaitingMessagesByRef) {
            String callId = client.sendSms(msgRef, messageContent);
            MessageRecord request = new MessageRecord(msgRef, callId, future);
            if (awaitingMessagesByRef.containsKey(key)) {
                logger.error("{}: Message ID overlap, failing outgoing SMS (msgRef={})", port, msgRef);
                future.completeExceptionally(new RuntimeException());
            } else {
                awaitingMessagesByRef.put(key, request);
                awaitingMessagesByCallId.put(callId, request);
                // A send that times out frees its reference and call id.
                future.whenComplete((r, ex) -> {
                    // The two-argument remove deletes an entry only while it still holds this
                    // record, so a later send that reused the key keeps its own record.
                    awaitingMessagesByRef.remove(key, request);
                    awaitingMessagesByCallId.remove(callId, request);
                });
            }
        }
        // Returned right away; completion arrives later from handleIncomingMessage,
        // handleOutgoingMessageResponse or the timeout.
        return future;
    }
}
