package upm.simsystem.gsm0340;

import com.cloudhopper.commons.charset.CharsetUtil;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import upm.simsystem.gsm0340.PduConstants.TpValidityPeriodFormat;
import upm.simsystem.gsm0340.TpDataCodingScheme.DataCodingSchemeAlphabet;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: reads 3GPP TS 23.040 TPDUs as an MS
 * meets them (SMS-DELIVER, SMS-STATUS-REPORT) and as an SC meets them (SMS-SUBMIT), and reads
 * TP-User-Data: header information elements, binary data, text (GSM 7-bit or UCS-2).
 */
public final class PduParser {

    private PduParser() {
    }

    public static class PduParseException extends Exception {
        private PduParseException(String message) {
            super(message);
        }

        private PduParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** User data after its header: the data octets. */
    public static class UserData {
        private final byte[] data;

        private UserData(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Text user data after its header, unpacked: GSM 7-bit as one septet a byte (Cloudhopper's
     * "GSM8"), UCS-2 as its octets ("UCS-2"), 8-bit data as is (no charset).
     */
    public static class DecodedUserData {
        private final byte[] unpackedData;
        private final String charsetName;

        private DecodedUserData(byte[] unpackedData, String charsetName) {
            this.unpackedData = unpackedData;
            this.charsetName = charsetName;
        }

        public byte[] getUnpackedData() {
            return unpackedData;
        }

        /** The text, or null for 8-bit data. */
        private String getText() {
            return charsetName != null ? CharsetUtil.decode(unpackedData, charsetName) : null;
        }
    }

    /** A TPDU (without an SMSC address in front): SMS-DELIVER, SMS-SUBMIT or SMS-STATUS-REPORT by its TP-MTI. */
    public static Pdu parse(byte[] tpdu) throws PduParseException {
        if (tpdu == null || tpdu.length < 1) {
            throw new PduParseException("empty TPDU");
        }
        try {
            return switch (tpdu[0] & 0x03) {
                case 0 -> parseDeliver(tpdu);
                case 1 -> parseSubmit(tpdu);
                case 2 -> parseStatusReport(tpdu);
                default -> throw new PduParseException("reserved TP-MTI 3");
            };
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | DateTimeException ex) {
            throw new PduParseException("malformed TPDU " + HexFormat.of().formatHex(tpdu) + ": " + ex.getMessage(), ex);
        }
    }

    private static SmsDeliverPdu parseDeliver(byte[] d) throws PduParseException {
        SmsDeliverPdu pdu = new SmsDeliverPdu();
        int first = d[0];
        pdu.setTpMoreMessagesToSend((first & 0x04) == 0);
        pdu.setTpLoopPrevention((first & 0x08) != 0);
        pdu.setTpStatusReportIndication((first & 0x20) != 0);
        pdu.setTpUserDataHeaderIndicator((first & 0x40) != 0);
        pdu.setTpReplyPath((first & 0x80) != 0);
        int[] consumed = new int[1];
        int pos = 1;
        pdu.setTpOriginatingAddress(Address.parse(d, pos, consumed));
        pos += consumed[0];
        pdu.setTpProtocolIdentifier(d[pos++]);
        pdu.setTpDataCodingScheme(new TpDataCodingScheme(d[pos++]));
        pdu.setTpServiceCentreTimeStamp(PduUtils.decodeTimestamp(d, pos));
        pos += 7;
        readUserData(pdu, d, pos);
        return pdu;
    }

    private static SmsSubmitPdu parseSubmit(byte[] d) throws PduParseException {
        SmsSubmitPdu pdu = new SmsSubmitPdu();
        int first = d[0];
        pdu.setTpRejectDuplicates((first & 0x04) != 0);
        pdu.setTpValidityPeriodFormat(TpValidityPeriodFormat.valueOf(first >> 3));
        pdu.setTpStatusReportRequest((first & 0x20) != 0);
        pdu.setTpUserDataHeaderIndicator((first & 0x40) != 0);
        pdu.setTpReplyPath((first & 0x80) != 0);
        int pos = 1;
        pdu.setTpMessageReference(d[pos++]);
        int[] consumed = new int[1];
        pdu.setTpDestinationAddress(Address.parse(d, pos, consumed));
        pos += consumed[0];
        pdu.setTpProtocolIdentifier(d[pos++]);
        pdu.setTpDataCodingScheme(new TpDataCodingScheme(d[pos++]));
        switch (pdu.getTpValidityPeriodFormat()) {
            case TP_VPF_INEGER_REPRESENTATION -> pdu.setTpValidityPeriod(d[pos++]);
            case TP_VPF_SEMI_OCTET_REPRESENTATION, TP_VPF_ENHANCED_FORMAT -> {
                pdu.setTpValidityPeriodOctets(Arrays.copyOfRange(d, pos, pos + 7));
                pos += 7;
            }
            default -> {
            }
        }
        readUserData(pdu, d, pos);
        return pdu;
    }

    private static SmsStatusReportPdu parseStatusReport(byte[] d) throws PduParseException {
        SmsStatusReportPdu pdu = new SmsStatusReportPdu();
        int first = d[0];
        pdu.setTpMoreMessagesToSend((first & 0x04) == 0);
        pdu.setTpLoopPrevention((first & 0x08) != 0);
        pdu.setTpStatusReportQualifier((first & 0x20) != 0);
        pdu.setTpUserDataHeaderIndicator((first & 0x40) != 0);
        int pos = 1;
        pdu.setTpMessageReference(d[pos++]);
        int[] consumed = new int[1];
        pdu.setTpRecipientAddress(Address.parse(d, pos, consumed));
        pos += consumed[0];
        pdu.setTpServiceCentreTimeStamp(PduUtils.decodeTimestamp(d, pos));
        pos += 7;
        pdu.setTpDischargeTime(PduUtils.decodeTimestamp(d, pos));
        pos += 7;
        pdu.setTpStatus(d[pos++]);
        if (pos < d.length) {
            int pi = d[pos++];
            int last = pi;
            while ((last & 0x80) != 0 && pos < d.length) {   // extension octets: none defined, skipped
                last = d[pos++];
            }
            if ((pi & 0x01) != 0) {
                pdu.setTpProtocolIdentifier(d[pos++]);
            }
            if ((pi & 0x02) != 0) {
                pdu.setTpDataCodingScheme(new TpDataCodingScheme(d[pos++]));
            }
            if ((pi & 0x04) != 0) {
                readUserData(pdu, d, pos);
            }
        }
        return pdu;
    }

    /** TP-UDL and TP-UD at pos; TP-DCS must be set already. */
    private static void readUserData(Pdu pdu, byte[] d, int pos) throws PduParseException {
        int udl = d[pos++] & 0xff;
        int octets = isSeptetCoded(pdu.getTpDataCodingScheme()) ? (udl * 7 + 7) / 8 : udl;
        if (pos + octets > d.length) {
            throw new PduParseException("TP-UDL " + udl + " needs " + octets + " octets, " + (d.length - pos) + " left");
        }
        pdu.setTpUserDataLength(udl);
        pdu.setTpUserData(Arrays.copyOfRange(d, pos, pos + octets));
    }

    static boolean isSeptetCoded(TpDataCodingScheme dcs) {
        return dcs.getAlphabet() == DataCodingSchemeAlphabet.DEFAULT_ALPHABIT && !dcs.isCompressed();
    }

    /** The information elements of the user data header (none when TP-UDHI is not set). */
    public static List<InformationElement> parseUserDataHeader(TpUserData userData) throws PduParseException {
        if (!userData.isHeaderPresent()) {
            return new ArrayList<>();
        }
        return parseUserDataHeader(userData.getBytes());
    }

    /** The information elements of a user data header that starts, with its length octet, at data[0]. */
    public static List<InformationElement> parseUserDataHeader(byte[] data) throws PduParseException {
        if (data.length < 1 || (data[0] & 0xff) + 1 > data.length) {
            throw new PduParseException("user data header longer than the user data");
        }
        int end = (data[0] & 0xff) + 1;
        List<InformationElement> list = new ArrayList<>();
        int pos = 1;
        while (pos < end) {
            if (pos + 2 > end || pos + 2 + (data[pos + 1] & 0xff) > end) {
                throw new PduParseException("information element runs past the user data header");
            }
            int iei = data[pos] & 0xff;
            int len = data[pos + 1] & 0xff;
            list.add(new InformationElement(iei, Arrays.copyOfRange(data, pos + 2, pos + 2 + len)));
            pos += 2 + len;
        }
        return list;
    }

    /** 8-bit user data: the octets after the header (which must be well-formed). */
    public static UserData parseBinaryUserData(TpUserData userData) throws PduParseException {
        parseUserDataHeader(userData);
        int skip = userData.getHeaderOctets();
        byte[] ud = userData.getBytes();
        int end = Math.min(Math.max(userData.getLength(), skip), ud.length);
        return new UserData(Arrays.copyOfRange(ud, skip, end));
    }

    /** Text user data after the header, unpacked (see DecodedUserData). */
    public static DecodedUserData parseTextUserData(TpUserData userData, TpDataCodingScheme dcs) throws PduParseException {
        int headerOctets = userData.getHeaderOctets();
        byte[] ud = userData.getBytes();
        if (headerOctets > ud.length) {
            throw new PduParseException("user data header longer than the user data");
        }
        if (isSeptetCoded(dcs)) {
            return new DecodedUserData(PduUtils.unpackSeptets(ud, headerOctets, userData.getLength()), CharsetUtil.NAME_GSM8);
        }
        byte[] data = Arrays.copyOfRange(ud, headerOctets, Math.max(headerOctets, Math.min(userData.getLength(), ud.length)));
        if (dcs.getAlphabet() == DataCodingSchemeAlphabet.UCS2 && !dcs.isCompressed()) {
            return new DecodedUserData(data, CharsetUtil.NAME_UCS_2);
        }
        return new DecodedUserData(data, null);
    }

    /** The user data as a string: the text for GSM 7-bit and UCS-2, hex digits for 8-bit data. */
    public static String encodeTextUserData(TpUserData userData, TpDataCodingScheme dcs) throws PduParseException {
        DecodedUserData decoded = parseTextUserData(userData, dcs);
        String text = decoded.getText();
        return text != null ? text : HexFormat.of().formatHex(decoded.getUnpackedData());
    }
}
