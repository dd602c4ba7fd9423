/*
 * Stand-in for the IMS network, not part of the gateway: the SMSC part of the IMS network stand-in
 * (SMS over IMS, 3GPP TS 24.341: RP messages of TS 24.011 carrying TS 23.040 TPDUs in MESSAGE).
 */
package upm.stubs.ims;

import com.cloudhopper.commons.charset.CharsetUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import upm.simsystem.gsm0340.InformationElement;
import upm.simsystem.gsm0340.Pdu;
import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.PduParser;
import upm.simsystem.gsm0340.PduUtils;
import upm.simsystem.gsm0340.SmsDeliverPdu;
import upm.simsystem.gsm0340.SmsStatusReportPdu;
import upm.simsystem.gsm0340.SmsSubmitPdu;
import upm.simsystem.gsm0340.TpDataCodingScheme;
import upm.simsystem.gsm0340.TpDataCodingScheme.DataCodingSchemeAlphabet;
import upm.ts24011.RPAddress;
import upm.ts24011.RPCause;
import upm.ts24011.RPMessage;
import upm.ts24011.RPMessageDirection;
import upm.ts24011.RPMessageType;

/**
 * Stand-in for the IMS network, not part of the gateway: an SMSC. A MESSAGE of
 * application/vnd.3gpp.sms with an RP-DATA (SMS-SUBMIT) gets 202 and then a MESSAGE with an RP-ACK,
 * or an RP-ERROR when the destination is the number in sms.reject or the TPDU is no readable
 * SMS-SUBMIT. On command it delivers to a
 * registered port an SMS-DELIVER, a concatenated SMS, a WAP push (MMS notification) or an
 * SMS-STATUS-REPORT, each in an RP-DATA, and prints the port's RP-ACK.
 */
final class Smsc {
    private static final String CONTENT_SUBTYPE = "vnd.3gpp.sms";
    private static final int WAP_PUSH_PORT = 2948;
    private static final int WAP_ORIGINATOR_PORT = 9200;

    /** An SMS-SUBMIT the SMSC took, for status reports. */
    private record Submitted(String destination, ZonedDateTime time) {
    }

    private final ImsNetworkStandIn sip;
    private final String smscNumber = System.getProperty("sms.smsc", "+15550001000");
    private final AtomicInteger rpReferences = new AtomicInteger();
    private final AtomicInteger concatReferences = new AtomicInteger();
    private final AtomicInteger transactionIds = new AtomicInteger();
    /** RP reference of a delivery -> what it carried, until the port's RP-ACK or RP-ERROR. */
    private final Map<Integer, String> deliveries = new ConcurrentHashMap<>();
    /** "registration number/TP-MR" -> the submitted message. */
    private final Map<String, Submitted> submitted = new ConcurrentHashMap<>();

    Smsc(ImsNetworkStandIn sip) {
        this.sip = sip;
    }

    // ------------------------------------------------------------------ MESSAGE from the port

    void handleMessage(RequestEvent event, String remoteIp) throws Exception {
        ServerTransaction tx = sip.serverTransaction(event);
        if (tx == null) {
            return;
        }
        Request request = event.getRequest();
        String type = ImsNetworkStandIn.contentSubType(request);
        byte[] body = ImsNetworkStandIn.body(request);
        if (!type.endsWith(CONTENT_SUBTYPE) && !type.endsWith("vnd.3gpp2.sms")) {
            ImsNetworkStandIn.print("--- SMSC: MESSAGE of " + type + " is not SMS -> 415");
            sip.send(tx, sip.messages.createResponse(Response.UNSUPPORTED_MEDIA_TYPE, request));
            return;
        }
        // A 3GPP2 SMS is only logged as hex and accepted with 202. It is not decoded, and no RP
        // answer or other reply follows.
        if (type.endsWith("vnd.3gpp2.sms")) {
            ImsNetworkStandIn.print("--- SMSC: 3GPP2 SMS " + ImsNetworkStandIn.hex(body) + " (not answered further)");
            sip.send(tx, sip.messages.createResponse(Response.ACCEPTED, request));
            return;
        }
        RPMessage rp;
        try {
            rp = RPMessage.parse(RPMessageDirection.MStoN, body);
        } catch (IllegalArgumentException ex) {
            ImsNetworkStandIn.print("--- SMSC: bad RP message " + ImsNetworkStandIn.hex(body) + ": " + ex.getMessage() + " -> 400");
            sip.send(tx, sip.messages.createResponse(Response.BAD_REQUEST, request));
            return;
        }
        ImsNetworkStandIn.print("--- SMSC: " + rp);
        sip.send(tx, sip.messages.createResponse(Response.ACCEPTED, request));
        int rpRef = Byte.toUnsignedInt(rp.getMessageReference());
        Registrar.Registration reg = sip.registrar.findBySender(request, remoteIp);

        switch (rp.getType()) {
            case RP_DATA -> handleSubmit(request, remoteIp, reg, rp, rpRef);
            case RP_ACK -> {
                String what = deliveries.remove(rpRef);
                ImsNetworkStandIn.print("--- SMSC: RP-ACK from " + (reg != null ? "#" + reg.number : remoteIp) + " for RP reference "
                        + rpRef + (what != null ? " (" + what + ")" : " (no delivery with this reference)")
                        + (rp.getUserData() != null ? ", report " + ImsNetworkStandIn.hex(rp.getUserData()) : ""));
            }
            case RP_ERROR -> {
                String what = deliveries.remove(rpRef);
                ImsNetworkStandIn.print("--- SMSC: RP-ERROR from " + (reg != null ? "#" + reg.number : remoteIp) + " for RP reference "
                        + rpRef + " cause " + rp.getCauseValue() + (what != null ? " (" + what + ")" : ""));
            }
            case RP_SMMA -> ImsNetworkStandIn.print("--- SMSC: RP-SMMA (memory available) from " + remoteIp);
            default -> ImsNetworkStandIn.print("--- SMSC: RP message type " + rp.getType() + " ignored");
        }
    }

    private void handleSubmit(Request request, String remoteIp, Registrar.Registration reg, RPMessage rp, int rpRef)
            throws Exception {
        String destination = null;
        try {
            Pdu pdu = PduParser.parse(rp.getUserData());
            if (pdu instanceof SmsSubmitPdu submit) {
                upm.simsystem.gsm0340.Address da = submit.getTpDestinationAddress();
                destination = (da.getTypeOfNumber() == upm.simsystem.gsm0340.Address.TypeOfNumber.International_number ? "+" : "")
                        + da.getAddressValue();
                List<InformationElement> ies = PduParser.parseUserDataHeader(submit.getTpUserData());
                PduUtils.ConcatenationHeader concat = PduUtils.parseConcatenationHeader(ies);
                ImsNetworkStandIn.print("--- SMSC: SMS-SUBMIT TP-MR " + submit.getTpMessageReference() + " to " + destination
                        + " via SC " + rp.getDestinationAddress() + ", " + submit.getTpDataCodingScheme()
                        + (submit.isTpStatusReportRequest() ? ", status report requested" : "")
                        + (concat != null ? ", part " + concat.getPartNumber() + "/" + concat.getTotalParts() + " ref "
                                + concat.getConcatinationReference() : "")
                        + ": \"" + PduParser.encodeTextUserData(submit.getTpUserData(), submit.getTpDataCodingScheme()) + "\"");
                // A readable SMS-SUBMIT is only logged and recorded under "registration
                // number/TP-MR" for later status reports. It is not forwarded to its destination,
                // and the status-report-request bit is only printed. A sender with no registration
                // is answered but not recorded.
                if (reg != null) {
                    submitted.put(reg.number + "/" + submit.getTpMessageReference(),
                            new Submitted(destination, ZonedDateTime.now().withNano(0)));
                }
            } else {
                ImsNetworkStandIn.print("--- SMSC: RP-DATA carries " + pdu.getTpMessageTypeIndicator() + ", not an SMS-SUBMIT");
            }
        } catch (Exception ex) {
            ImsNetworkStandIn.print("--- SMSC: cannot read the TPDU " + ImsNetworkStandIn.hex(rp.getUserData()) + ": " + ex);
            destination = null;
        }

        String reject = System.getProperty("sms.reject");
        // Whether to reject depends only on the TPDU being an unreadable or non-SUBMIT TPDU, or on
        // the destination digits matching the sms.reject property. The cause comes from
        // sms.reject.cause, or 21 when that is unset. For example, sms.reject "0049 30 1234" and
        // destination "+49301234" both reduce to "49301234" and match.
        boolean rejected = destination == null || reject != null && digits(reject).equals(digits(destination));
        RPMessage answer = new RPMessage(RPMessageDirection.NtoMS, rejected ? RPMessageType.RP_ERROR : RPMessageType.RP_ACK,
                rp.getMessageReference());
        if (rejected) {
            answer.setCauseValue(new RPCause(Integer.getInteger("sms.reject.cause", 21)));
        }
        URI target = reg != null ? reg.contact : replyTarget(request, remoteIp);
        Address to = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        String what = (rejected ? "RP-ERROR" : "RP-ACK") + " for RP reference " + rpRef;
        // The RP-ACK or RP-ERROR goes out in a new MESSAGE after a fixed 200 ms delay, whatever
        // the destination.
        sip.timer.schedule(() -> sendRp(target, to, answer, what), 200, TimeUnit.MILLISECONDS);
    }

    /** Where to answer a sender that is not registered: its Contact, else its Via (received/rport). */
    private URI replyTarget(Request request, String remoteIp) throws Exception {
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        if (contact != null) {
            return contact.getAddress().getURI();
        }
        ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
        SipURI uri = sip.addresses.createSipURI(null, via.getReceived() != null ? via.getReceived() : remoteIp);
        uri.setPort(via.getRPort() > 0 ? via.getRPort() : via.getPort() > 0 ? via.getPort() : 5060);
        return uri;
    }

    private static String digits(String number) {
        String d = number.replaceAll("[^0-9*#]", "");
        return number.trim().startsWith("+") ? d : d.startsWith("00") ? d.substring(2) : d;
    }

    // --------------------------------------------------------------- deliveries to the port

    /** An SMS-DELIVER; concatenated (at least two parts) when forced or when the text needs it. */
    void deliverText(Registrar.Registration reg, String from, String text, boolean forceConcat) throws Exception {
        boolean gsm = PduUtils.selectEncoding(text) == 0x00;
        int reference = concatReferences.incrementAndGet() & 0xff;
        List<PduGenerator.UserData> segments = gsm ? PduGenerator.generateGsm7UserData(reference, text)
                : PduGenerator.generateUcs2UserData(reference, text);
        if (forceConcat && segments.size() < 2) {
            segments = splitShortText(reference, text, gsm);
        }
        TpDataCodingScheme dcs = TpDataCodingScheme.createGeneralGroupDcs(
                gsm ? DataCodingSchemeAlphabet.DEFAULT_ALPHABIT : DataCodingSchemeAlphabet.UCS2);
        for (int i = 0; i < segments.size(); i++) {
            SmsDeliverPdu pdu = new SmsDeliverPdu();
            pdu.setTpOriginatingAddress(tpAddress(from));
            pdu.setTpDataCodingScheme(dcs);
            pdu.setTpServiceCentreTimeStamp(ZonedDateTime.now().withNano(0));
            pdu.setTpMoreMessagesToSend(i + 1 < segments.size());
            pdu.setTpUserData(segments.get(i));
            String what = "SMS-DELIVER from " + from + (segments.size() > 1 ? " part " + (i + 1) + "/" + segments.size()
                    + " ref " + reference : "") + (gsm ? " GSM 7-bit" : " UCS-2");
            deliver(reg, PduGenerator.generateBytes(pdu), what);
        }
    }

    /** A short text in two or three parts, each with a concatenation header of its own. */
    private static List<PduGenerator.UserData> splitShortText(int reference, String text, boolean gsm) {
        int parts = Math.max(2, Math.min(3, text.codePointCount(0, text.length())));
        int[] cps = text.codePoints().toArray();
        List<PduGenerator.UserData> segments = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            int start = cps.length * i / parts;
            int end = cps.length * (i + 1) / parts;
            String chunk = new String(cps, start, end - start);
            byte[] header = PduGenerator.header(List.of(InformationElement.concatenation(reference, parts, i + 1, false)));
            if (gsm) {
                byte[] septets = CharsetUtil.encode(chunk, CharsetUtil.CHARSET_GSM);
                segments.add(new PduGenerator.UserData(PduUtils.packSeptets(header, septets),
                        PduUtils.headerSeptets(header.length) + septets.length, true));
            } else {
                byte[] octets = CharsetUtil.encode(chunk, CharsetUtil.CHARSET_UCS_2);
                ByteArrayOutputStream ud = new ByteArrayOutputStream();
                ud.writeBytes(header);
                ud.writeBytes(octets);
                segments.add(new PduGenerator.UserData(ud.toByteArray(), ud.size(), true));
            }
        }
        return segments;
    }

    /** A WAP push (WSP push PDU with an MMS m-notification-ind for the URL) to port 2948, 8-bit data. */
    void deliverWapPush(Registrar.Registration reg, String from, String url) throws Exception {
        byte[] push = wapPush(from, url);
        int reference = concatReferences.incrementAndGet() & 0xff;
        List<PduGenerator.UserData> segments = PduGenerator.generateBinaryUserData(reference,
                List.of(InformationElement.ports16Bit(WAP_PUSH_PORT, WAP_ORIGINATOR_PORT)), push, false);
        ImsNetworkStandIn.print("--- SMSC: WAP push of " + push.length + " octets: " + ImsNetworkStandIn.hex(push));
        for (int i = 0; i < segments.size(); i++) {
            SmsDeliverPdu pdu = new SmsDeliverPdu();
            pdu.setTpOriginatingAddress(tpAddress(from));
            pdu.setTpDataCodingScheme(TpDataCodingScheme.createGeneralGroupDcs(DataCodingSchemeAlphabet.EIGHT_BIT_DATA));
            pdu.setTpServiceCentreTimeStamp(ZonedDateTime.now().withNano(0));
            pdu.setTpMoreMessagesToSend(i + 1 < segments.size());
            pdu.setTpUserData(segments.get(i));
            deliver(reg, PduGenerator.generateBytes(pdu), "WAP push " + url
                    + (segments.size() > 1 ? " part " + (i + 1) + "/" + segments.size() : ""));
        }
    }

    /**
     * WSP push PDU (WAP-230: TID, PDU type 0x06, header length, Content-Type
     * application/vnd.wap.mms-message, X-Wap-Application-Id mms.ua) with an m-notification-ind
     * (OMA MMS encapsulation: message type, transaction id, version 1.2, From, class personal,
     * size, expiry one week, content location).
     */
    private byte[] wapPush(String from, String url) {
        ByteArrayOutputStream mms = new ByteArrayOutputStream();
        mms.writeBytes(new byte[] { (byte) 0x8C, (byte) 0x82 });
        mms.write(0x98);
        mms.writeBytes(("T" + System.currentTimeMillis() + "-" + transactionIds.incrementAndGet()).getBytes(StandardCharsets.US_ASCII));
        mms.write(0);
        mms.writeBytes(new byte[] { (byte) 0x8D, (byte) 0x92 });
        byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        mms.write(0x89);
        mms.write(address.length + 2);
        mms.write(0x80);
        mms.writeBytes(address);
        mms.write(0);
        mms.writeBytes(new byte[] { (byte) 0x8A, (byte) 0x80 });
        mms.writeBytes(new byte[] { (byte) 0x8E, 0x02, 0x10, 0x00 });
        mms.writeBytes(new byte[] { (byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x09, 0x3A, (byte) 0x80 });
        mms.write(0x83);
        mms.writeBytes(url.getBytes(StandardCharsets.US_ASCII));
        mms.write(0);

        ByteArrayOutputStream wsp = new ByteArrayOutputStream();
        wsp.write(transactionIds.get() & 0x7f);
        wsp.write(0x06);
        byte[] headers = { (byte) 0xBE, (byte) 0xAF, (byte) 0x84 };
        wsp.write(headers.length);
        wsp.writeBytes(headers);
        wsp.writeBytes(mms.toByteArray());
        return wsp.toByteArray();
    }

    /** An SMS-STATUS-REPORT for the port's SMS-SUBMIT with TP-MR msgRef. */
    void deliverStatusReport(Registrar.Registration reg, int msgRef, int status, String recipient) throws Exception {
        Submitted sub = submitted.get(reg.number + "/" + msgRef);
        // With no recipient given and no recorded submission for this number and TP-MR, the report
        // names recipient "0" and uses the current time as the service centre timestamp.
        String to = recipient != null ? recipient : sub != null ? sub.destination() : "0";
        SmsStatusReportPdu pdu = new SmsStatusReportPdu();
        pdu.setTpMessageReference(msgRef & 0xff);
        pdu.setTpRecipientAddress(tpAddress(to));
        pdu.setTpServiceCentreTimeStamp(sub != null ? sub.time() : ZonedDateTime.now().withNano(0));
        pdu.setTpDischargeTime(ZonedDateTime.now().withNano(0));
        pdu.setTpStatus(status & 0xff);
        deliver(reg, PduGenerator.generateBytes(pdu), String.format("SMS-STATUS-REPORT TP-MR %d to %s status 0x%02x", msgRef, to, status));
    }

    /** The TPDU in an RP-DATA (network to MS) in a MESSAGE to the port's contact. */
    private void deliver(Registrar.Registration reg, byte[] tpdu, String what) throws Exception {
        // The RP reference wraps within 0 to 255. After 256 deliveries, an unanswered entry in
        // deliveries with the same reference is overwritten.
        int rpRef = rpReferences.getAndIncrement() & 0xff;
        RPMessage rp = new RPMessage(RPMessageDirection.NtoMS, RPMessageType.RP_DATA, (byte) rpRef);
        rp.setOriginatorAddress(new RPAddress(smscNumber));
        rp.setUserData(tpdu);
        deliveries.put(rpRef, what + " to #" + reg.number);
        ImsNetworkStandIn.print("--- SMSC: " + what + " to #" + reg.number + " in RP reference " + rpRef + ", TPDU "
                + ImsNetworkStandIn.hex(tpdu));
        sendRp(reg.contact, sip.addresses.createAddress(reg.impu), rp, what + " (RP reference " + rpRef + ")");
    }

    private void sendRp(URI target, Address to, RPMessage rp, String what) {
        try {
            SipURI smsc = sip.addresses.createSipURI(smscNumber, sip.domain);
            Request message = sip.newRequest(Request.MESSAGE, (URI) target.clone(), sip.addresses.createAddress(smsc),
                    (Address) to.clone());
            message.addHeader(sip.headers.createHeader("P-Asserted-Identity", "<" + smsc + ">"));
            message.setContent(rp.emit(), sip.contentType("application", CONTENT_SUBTYPE));
            sip.send(message, what);
        } catch (Exception ex) {
            ImsNetworkStandIn.print("!!! SMSC: cannot send " + what + ": " + ex);
        }
    }

    void handleMessageResponse(ResponseEvent event) {
        ClientTransaction tx = event.getClientTransaction();
        Object what = tx != null ? tx.getApplicationData() : null;
        Response response = event.getResponse();
        if (what != null && response.getStatusCode() >= 200) {
            ImsNetworkStandIn.print("--- SMSC: MESSAGE with " + what + " answered " + response.getStatusCode() + " "
                    + response.getReasonPhrase());
        }
    }

    void handleMessageTimeout(ClientTransaction tx) {
        ImsNetworkStandIn.print("--- SMSC: MESSAGE with " + tx.getApplicationData() + " got no answer");
    }

    /** A TP address: "+" or "00" international, digits of unknown type, anything else alphanumeric. */
    private static upm.simsystem.gsm0340.Address tpAddress(String number) {
        upm.simsystem.gsm0340.Address.TypeOfNumber ton;
        upm.simsystem.gsm0340.Address.NumberingPlanIdentification npi =
                upm.simsystem.gsm0340.Address.NumberingPlanIdentification.Telephone_numbering_plan_E164_E163;
        String value = number;
        if (number.startsWith("+") || number.startsWith("00")) {
            value = number.substring(number.startsWith("+") ? 1 : 2);
            ton = upm.simsystem.gsm0340.Address.TypeOfNumber.International_number;
        } else if (number.matches("[0-9*#]+")) {
            ton = upm.simsystem.gsm0340.Address.TypeOfNumber.Unknown;
        } else {
            ton = upm.simsystem.gsm0340.Address.TypeOfNumber.Alphanumeric;
            npi = upm.simsystem.gsm0340.Address.NumberingPlanIdentification.Unknown;
        }
        return new upm.simsystem.gsm0340.Address(value, ton, npi);
    }
}
