package upm.simsystem.gsm0340;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: writes 3GPP TS 23.040 TPDUs
 * (SMS-SUBMIT, SMS-DELIVER, SMS-STATUS-REPORT, SMS-DELIVER-REPORT) and splits text or binary
 * data into TP-User-Data segments, with a concatenation header when more than one is needed.
 */
public final class PduGenerator {

    private static final int MAX_SEPTETS = 160;

    private PduGenerator() {
    }

    public static class PduGeneratorException extends Exception {
        private PduGeneratorException(String message) {
            super(message);
        }
    }

    /** One segment: TP-UD octets (header included), TP-UDL, and whether TP-UDHI is to be set. */
    public static class UserData {
        private final byte[] userData;
        private final int userDataSize;
        private final boolean headerPresent;

        public UserData(byte[] userData, int userDataSize, boolean headerPresent) {
            this.userData = userData;
            this.userDataSize = userDataSize;
            this.headerPresent = headerPresent;
        }

        /** TP-UD octets. */
        public byte[] getUserData() {
            return userData;
        }

        /** TP-UDL: septets for GSM 7-bit, octets otherwise. */
        public int getUserDataSize() {
            return userDataSize;
        }

        public boolean isHeaderPresent() {
            return headerPresent;
        }

        @Override
        public String toString() {
            return "UserData[udhi=" + headerPresent + ", udl=" + userDataSize + ", ud=" + HexFormat.of().formatHex(userData) + "]";
        }
    }

    // ---- user data ----

    /** GSM 7-bit segments, an 8-bit concatenation reference (low octet of reference). */
    public static List<UserData> generateGsm7UserData(int reference, String text) throws PduGeneratorException {
        return generateGsm7UserData(reference, text, false);
    }

    /**
     * The text in the GSM 7-bit default alphabet (extension table by escape; a character outside
     * both becomes '?'): one segment of up to 160 septets, or parts of 153 (152 with a 16-bit
     * reference) septets with a concatenation header, an escape never split from its character.
     */
    private static List<UserData> generateGsm7UserData(int reference, String text, boolean reference16Bit) throws PduGeneratorException {
        byte[] septets = CharsetUtil.encode(text, CharsetUtil.CHARSET_GSM);
        byte[] single = PduUtils.protectFinalCr(septets, 0);
        if (single.length <= MAX_SEPTETS) {
            return List.of(new UserData(PduUtils.packSeptets(null, single), single.length, false));
        }
        int headerOctets = reference16Bit ? 7 : 6;
        int headerSeptets = PduUtils.headerSeptets(headerOctets);
        int room = MAX_SEPTETS - headerSeptets;
        List<byte[]> chunks = new ArrayList<>();
        int pos = 0;
        while (pos < septets.length) {
            int end = Math.min(pos + room, septets.length);
            if (end < septets.length && septets[end - 1] == GSMCharset.EXTENDED_ESCAPE) {
                end--;
            }
            byte[] chunk = PduUtils.protectFinalCr(Arrays.copyOfRange(septets, pos, end), headerSeptets);
            if (chunk.length > room) {
                // no room for the doubled CR: the CR goes to the next part
                end--;
                chunk = Arrays.copyOfRange(septets, pos, end);
            }
            chunks.add(chunk);
            pos = end;
        }
        checkParts(chunks.size());
        List<UserData> segments = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            byte[] header = header(List.of(InformationElement.concatenation(reference, chunks.size(), i + 1, reference16Bit)));
            byte[] chunk = chunks.get(i);
            segments.add(new UserData(PduUtils.packSeptets(header, chunk), PduUtils.headerSeptets(header.length) + chunk.length, true));
        }
        return segments;
    }

    /** UCS-2 segments, an 8-bit concatenation reference (low octet of reference). */
    public static List<UserData> generateUcs2UserData(int reference, String text) throws PduGeneratorException {
        return generateUcs2UserData(reference, text, false);
    }

    /**
     * The text in UCS-2 (UTF-16 big-endian, so a character beyond the BMP takes a surrogate pair):
     * one segment of up to 140 octets, or parts of 134 (132 with a 16-bit reference) octets with a
     * concatenation header, a surrogate pair never split.
     */
    private static List<UserData> generateUcs2UserData(int reference, String text, boolean reference16Bit) throws PduGeneratorException {
        byte[] octets = CharsetUtil.encode(text, CharsetUtil.CHARSET_UCS_2);
        if (octets.length <= PduConstants.MAX_USER_DATA_OCTETS) {
            return List.of(new UserData(octets, octets.length, false));
        }
        int room = (PduConstants.MAX_USER_DATA_OCTETS - (reference16Bit ? 7 : 6)) & ~1;
        List<byte[]> chunks = new ArrayList<>();
        int pos = 0;
        while (pos < octets.length) {
            int end = Math.min(pos + room, octets.length);
            if (end < octets.length && Character.isHighSurrogate((char) (((octets[end - 2] & 0xff) << 8) | (octets[end - 1] & 0xff)))) {
                end -= 2;
            }
            chunks.add(Arrays.copyOfRange(octets, pos, end));
            pos = end;
        }
        return segmentsWithHeader(reference, reference16Bit, List.of(), chunks);
    }

    /**
     * 8-bit data with the given header elements (e.g. InformationElement.ports16Bit for a WAP
     * push) in every segment; a concatenation element is added when the data needs more than one.
     */
    public static List<UserData> generateBinaryUserData(int reference, List<InformationElement> headerElements, byte[] data,
                                                        boolean reference16Bit) throws PduGeneratorException {
        List<InformationElement> elements = headerElements != null ? headerElements : List.of();
        int baseHeader = elements.isEmpty() ? 0 : header(elements).length;
        if (baseHeader + data.length <= PduConstants.MAX_USER_DATA_OCTETS) {
            byte[] ud = new byte[baseHeader + data.length];
            if (baseHeader > 0) {
                System.arraycopy(header(elements), 0, ud, 0, baseHeader);
            }
            System.arraycopy(data, 0, ud, baseHeader, data.length);
            return List.of(new UserData(ud, ud.length, baseHeader > 0));
        }
        int concatLength = reference16Bit ? 6 : 5;
        int room = PduConstants.MAX_USER_DATA_OCTETS - (baseHeader > 0 ? baseHeader : 1) - concatLength;
        List<byte[]> chunks = new ArrayList<>();
        for (int pos = 0; pos < data.length; pos += room) {
            chunks.add(Arrays.copyOfRange(data, pos, Math.min(pos + room, data.length)));
        }
        return segmentsWithHeader(reference, reference16Bit, elements, chunks);
    }

    private static List<UserData> segmentsWithHeader(int reference, boolean reference16Bit, List<InformationElement> elements,
                                                     List<byte[]> chunks) throws PduGeneratorException {
        checkParts(chunks.size());
        List<UserData> segments = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            List<InformationElement> ies = new ArrayList<>();
            ies.add(InformationElement.concatenation(reference, chunks.size(), i + 1, reference16Bit));
            ies.addAll(elements);
            byte[] header = header(ies);
            byte[] chunk = chunks.get(i);
            byte[] ud = Arrays.copyOf(header, header.length + chunk.length);
            System.arraycopy(chunk, 0, ud, header.length, chunk.length);
            segments.add(new UserData(ud, ud.length, true));
        }
        return segments;
    }

    private static void checkParts(int parts) throws PduGeneratorException {
        if (parts > 255) {
            throw new PduGeneratorException("message needs " + parts + " parts, at most 255 are possible");
        }
    }

    /** A user data header: its length octet, then each element as identifier, length, data. */
    public static byte[] header(List<InformationElement> elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (InformationElement ie : elements) {
            out.write(ie.getIdentifier());
            out.write(ie.getData().length);
            out.writeBytes(ie.getData());
        }
        byte[] h = out.toByteArray();
        h[0] = (byte) (h.length - 1);
        return h;
    }

    // ---- TPDUs ----

    /** The TPDU's octets (no SMSC address in front). */
    public static byte[] generateBytes(Pdu pdu) throws PduGeneratorException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int udhi = pdu.isTpUserDataHeaderIndicator() ? 0x40 : 0;
        if (pdu instanceof SmsSubmitPdu p) {
            out.write(0x01 | (p.isTpRejectDuplicates() ? 0x04 : 0) | (p.getTpValidityPeriodFormat().getValue() << 3)
                    | (p.isTpStatusReportRequest() ? 0x20 : 0) | udhi | (p.isTpReplyPath() ? 0x80 : 0));
            out.write(p.getTpMessageReference());
            out.writeBytes(p.getTpDestinationAddress().toBytes());
            out.write(p.getTpProtocolIdentifier());
            out.write(p.getTpDataCodingScheme().getValue());
            switch (p.getTpValidityPeriodFormat()) {
                case TP_VPF_INEGER_REPRESENTATION -> out.write(p.getTpValidityPeriod());
                case TP_VPF_SEMI_OCTET_REPRESENTATION, TP_VPF_ENHANCED_FORMAT -> {
                    byte[] vp = p.getTpValidityPeriodOctets();
                    if (vp == null || vp.length != 7) {
                        throw new PduGeneratorException("TP-VPF " + p.getTpValidityPeriodFormat() + " needs seven TP-VP octets");
                    }
                    out.writeBytes(vp);
                }
                default -> {
                }
            }
            writeUserData(out, pdu);
        } else if (pdu instanceof SmsDeliverPdu p) {
            out.write((p.isTpMoreMessagesToSend() ? 0 : 0x04) | (p.isTpLoopPrevention() ? 0x08 : 0)
                    | (p.isTpStatusReportIndication() ? 0x20 : 0) | udhi | (p.isTpReplyPath() ? 0x80 : 0));
            out.writeBytes(p.getTpOriginatingAddress().toBytes());
            out.write(p.getTpProtocolIdentifier());
            out.write(p.getTpDataCodingScheme().getValue());
            out.writeBytes(PduUtils.encodeTimestamp(p.getTpServiceCentreTimeStamp()));
            writeUserData(out, pdu);
        } else if (pdu instanceof SmsStatusReportPdu p) {
            out.write(0x02 | (p.isTpMoreMessagesToSend() ? 0 : 0x04) | (p.isTpLoopPrevention() ? 0x08 : 0)
                    | (p.isTpStatusReportQualifier() ? 0x20 : 0) | udhi);
            out.write(p.getTpMessageReference());
            out.writeBytes(p.getTpRecipientAddress().toBytes());
            out.writeBytes(PduUtils.encodeTimestamp(p.getTpServiceCentreTimeStamp()));
            out.writeBytes(PduUtils.encodeTimestamp(p.getTpDischargeTime()));
            out.write(p.getTpStatus());
            writeOptionalParameters(out, pdu);
        } else if (pdu instanceof SmsDeliverReportPdu p) {
            out.write(udhi);
            int pi = writeOptionalParameters(out, pdu);
            if (pi < 0) {
                out.write(0);       // TP-PI is mandatory in the report
            }
        } else {
            throw new PduGeneratorException("cannot generate " + pdu.getClass().getSimpleName());
        }
        return out.toByteArray();
    }

    /** TP-PI and the fields it announces (PID, DCS, UDL+UD when not zero/empty); -1 when none is written. */
    private static int writeOptionalParameters(ByteArrayOutputStream out, Pdu pdu) throws PduGeneratorException {
        int pi = (pdu.getTpProtocolIdentifier() != 0 ? 0x01 : 0) | (pdu.getTpDataCodingScheme().getValue() != 0 ? 0x02 : 0)
                | (pdu.getTpUserDataLength() > 0 ? 0x04 : 0);
        if (pi == 0) {
            return -1;
        }
        out.write(pi);
        if ((pi & 0x01) != 0) {
            out.write(pdu.getTpProtocolIdentifier());
        }
        if ((pi & 0x02) != 0) {
            out.write(pdu.getTpDataCodingScheme().getValue());
        }
        if ((pi & 0x04) != 0) {
            writeUserData(out, pdu);
        }
        return pi;
    }

    private static void writeUserData(ByteArrayOutputStream out, Pdu pdu) throws PduGeneratorException {
        int udl = pdu.getTpUserDataLength();
        byte[] ud = pdu.getTpUserDataOctets();
        boolean septets = PduParser.isSeptetCoded(pdu.getTpDataCodingScheme());
        int octets = septets ? (udl * 7 + 7) / 8 : udl;
        if (udl > (septets ? MAX_SEPTETS : PduConstants.MAX_USER_DATA_OCTETS) || ud.length != octets) {
            throw new PduGeneratorException("TP-UDL " + udl + " does not fit " + ud.length + " TP-UD octets");
        }
        out.write(udl);
        out.writeBytes(ud);
    }
}
