package upm.cdmasms;

import com.cloudhopper.commons.charset.CharsetUtil;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import upm.simsystem.gsm0340.InformationElement;
import upm.simsystem.gsm0340.PduConstants;
import upm.simsystem.gsm0340.PduParser;
import upm.simsystem.gsm0340.PduUtils;

/**
 * Stand-in replacement for the maker's 3GPP2 SMS library: decodes a 3GPP2 C.S0015 SMS transport
 * layer message (teleservice, originating address, bearer data) and the bearer data subparameters
 * message identifier, user data (octet, 7-bit ASCII/IA5, Unicode, Latin, GSM 7-bit; with a user
 * data header for concatenation and ports) and message centre time stamp, and WAP datagrams (WDP
 * segments of teleservice 4100).
 */
public final class CdmaPduDecoder {

    private static final int TELESERVICE_WAP = 4100;

    private static final int PARAM_TELESERVICE = 0x00;
    private static final int PARAM_ORIGINATING_ADDRESS = 0x02;
    private static final int PARAM_BEARER_DATA = 0x08;

    private static final int SUBPARAM_MESSAGE_ID = 0x00;
    private static final int SUBPARAM_USER_DATA = 0x01;
    private static final int SUBPARAM_MC_TIME_STAMP = 0x03;

    private static final int ENCODING_OCTET = 0;
    private static final int ENCODING_IS91 = 1;
    private static final int ENCODING_ASCII7 = 2;
    private static final int ENCODING_IA5 = 3;
    private static final int ENCODING_UNICODE = 4;
    private static final int ENCODING_LATIN = 8;
    private static final int ENCODING_GSM7 = 9;

    private static final String DTMF = "?1234567890*#???";

    private CdmaPduDecoder() {
    }

    public static class DecodeException extends Exception {
        private DecodeException(String message) {
            super(message);
        }

        private DecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Reads fields MSB first from a byte array. */
    private static final class BitReader {
        private final byte[] data;
        private int bit;

        BitReader(byte[] data) {
            this.data = data;
        }

        int read(int bits) throws DecodeException {
            if (bit + bits > data.length * 8) {
                throw new DecodeException("field runs past the end of its parameter");
            }
            int v = 0;
            for (int i = 0; i < bits; i++, bit++) {
                v = (v << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
            }
            return v;
        }

        int remaining() {
            return data.length * 8 - bit;
        }

        /** bits bits as octets, the last one filled up with zero bits. */
        byte[] readBits(int bits) throws DecodeException {
            byte[] out = new byte[(bits + 7) / 8];
            for (int i = 0; i < bits; i += 8) {
                int n = Math.min(8, bits - i);
                out[i / 8] = (byte) (read(n) << (8 - n));
            }
            return out;
        }
    }

    /** A point-to-point or broadcast transport layer message; an acknowledge message has no bearer data and throws. */
    public static MessageInfo3gpp2 decode(byte[] pdu) throws DecodeException {
        if (pdu == null || pdu.length < 1) {
            throw new DecodeException("empty 3GPP2 SMS");
        }
        try {
            return decodeTransportLayer(pdu);
        } catch (IndexOutOfBoundsException | DateTimeException | IllegalArgumentException ex) {
            throw new DecodeException("malformed 3GPP2 SMS " + HexFormat.of().formatHex(pdu) + ": " + ex.getMessage(), ex);
        }
    }

    private static MessageInfo3gpp2 decodeTransportLayer(byte[] pdu) throws DecodeException {
        int messageType = pdu[0] & 0xff;
        if (messageType == 2) {
            throw new DecodeException("SMS acknowledge message, no bearer data");
        } else if (messageType > 2) {
            throw new DecodeException("unknown SMS transport layer message type " + messageType);
        }
        MessageInfo3gpp2 info = new MessageInfo3gpp2();
        byte[] bearerData = null;
        int pos = 1;
        while (pos < pdu.length) {
            int id = pdu[pos] & 0xff;
            int len = pdu[pos + 1] & 0xff;
            if (pos + 2 + len > pdu.length) {
                throw new DecodeException("transport parameter " + id + " runs past the end");
            }
            byte[] value = Arrays.copyOfRange(pdu, pos + 2, pos + 2 + len);
            switch (id) {
                case PARAM_TELESERVICE -> info.setTeleserviceId(((value[0] & 0xff) << 8) | (value[1] & 0xff));
                case PARAM_ORIGINATING_ADDRESS -> info.setOad(decodeAddress(value));
                case PARAM_BEARER_DATA -> bearerData = value;
                default -> {
                }
            }
            pos += 2 + len;
        }
        if (bearerData == null) {
            throw new DecodeException("no bearer data");
        }
        decodeBearerData(info, bearerData);
        return info;
    }

    /** C.S0015 3.4.3.3: DIGIT_MODE, NUMBER_MODE, [NUMBER_TYPE, [NUMBER_PLAN]], NUM_FIELDS, CHARi. */
    private static byte[] decodeAddress(byte[] value) throws DecodeException {
        BitReader r = new BitReader(value);
        int digitMode = r.read(1);
        int numberMode = r.read(1);
        if (digitMode == 1) {
            r.read(3);                  // NUMBER_TYPE
            if (numberMode == 0) {
                r.read(4);              // NUMBER_PLAN
            }
        }
        int fields = r.read(8);
        byte[] out = new byte[fields];
        for (int i = 0; i < fields; i++) {
            out[i] = (byte) (digitMode == 0 ? DTMF.charAt(r.read(4)) : r.read(8));
        }
        return out;
    }

    private static void decodeBearerData(MessageInfo3gpp2 info, byte[] bearerData) throws DecodeException {
        byte[] userData = null;
        int pos = 0;
        while (pos < bearerData.length) {
            int id = bearerData[pos] & 0xff;
            int len = bearerData[pos + 1] & 0xff;
            if (pos + 2 + len > bearerData.length) {
                throw new DecodeException("bearer data subparameter " + id + " runs past the end");
            }
            byte[] value = Arrays.copyOfRange(bearerData, pos + 2, pos + 2 + len);
            switch (id) {
                case SUBPARAM_MESSAGE_ID -> {
                    BitReader r = new BitReader(value);
                    info.setMessageType(r.read(4));
                    info.setMessageId(r.read(16));
                    info.setHeaderIndicator(r.read(1) == 1);
                }
                case SUBPARAM_USER_DATA -> userData = value;
                case SUBPARAM_MC_TIME_STAMP -> info.setScTs(decodeTimeStamp(value));
                default -> {
                }
            }
            pos += 2 + len;
        }
        if (info.getScTs() == null) {
            info.setScTs(LocalDateTime.now(ZoneOffset.UTC).withNano(0));
        }
        if (userData != null) {
            decodeUserData(info, userData);
        }
    }

    /** Six BCD octets: year (96..99 are 19xx), month, day, hours, minutes, seconds. */
    private static LocalDateTime decodeTimeStamp(byte[] v) throws DecodeException {
        if (v.length < 6) {
            throw new DecodeException("message centre time stamp shorter than six octets");
        }
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            f[i] = ((v[i] >> 4) & 0x0f) * 10 + (v[i] & 0x0f);
        }
        return LocalDateTime.of(f[0] >= 96 ? 1900 + f[0] : 2000 + f[0], f[1], f[2], f[3], f[4], f[5]);
    }

    /** C.S0015 4.5.2: MSG_ENCODING, [MESSAGE_TYPE], NUM_FIELDS, CHARi. */
    private static void decodeUserData(MessageInfo3gpp2 info, byte[] value) throws DecodeException {
        BitReader r = new BitReader(value);
        int encoding = r.read(5);
        info.setEncoding(encoding);
        if (encoding == ENCODING_IS91) {
            throw new DecodeException("IS-91 extended protocol user data is not supported");
        }
        int fields = r.read(8);
        int bitsPerField = switch (encoding) {
            case ENCODING_ASCII7, ENCODING_IA5, ENCODING_GSM7 -> 7;
            case ENCODING_UNICODE -> 16;
            case ENCODING_OCTET, ENCODING_LATIN -> 8;
            default -> throw new DecodeException("user data encoding " + encoding + " is not supported");
        };
        int payloadBits = fields * bitsPerField;
        if (encoding == ENCODING_GSM7) {
            // GSM packing puts the last septet's high bits in the low bits of its octet: read
            // the whole last octet when the subparameter holds it.
            payloadBits = Math.max(payloadBits, Math.min((payloadBits + 7) / 8 * 8, r.remaining()));
        }
        byte[] payload = r.readBits(payloadBits);

        int headerOctets = 0;
        List<InformationElement> header = List.of();
        if (info.isHeaderIndicator() && payload.length > 0) {
            headerOctets = (payload[0] & 0xff) + 1;
            try {
                header = PduParser.parseUserDataHeader(payload);
            } catch (PduParser.PduParseException ex) {
                throw new DecodeException("bad user data header: " + ex.getMessage(), ex);
            }
        }

        if (info.getTeleserviceId() == TELESERVICE_WAP) {
            decodeWdp(info, Arrays.copyOfRange(payload, headerOctets, payload.length));
            return;
        }
        PduUtils.ConcatenationHeader concatenation = PduUtils.parseConcatenationHeader(header);
        if (concatenation != null) {
            info.setConc_sms(concatenation.isReference16Bit() ? 2 : 1);
            info.setConc_refnr(concatenation.getConcatinationReference());
            info.setConc_msgnr(concatenation.getTotalParts());
            info.setConc_seqnr(concatenation.getPartNumber());
        }
        boolean wapPort = header.stream().anyMatch(ie -> ie.getIdentifier() == PduConstants.IEI_PORT_16BIT && ie.getData().length >= 2
                && (((ie.getData()[0] & 0xff) << 8) | (ie.getData()[1] & 0xff)) == PduConstants.PORT_WAP_PUSH);

        byte[] unpacked;
        String charset;
        switch (encoding) {
            case ENCODING_GSM7 -> {
                // The octets are packed as in a GSM TPDU: header, fill bits, septets low bit first.
                unpacked = PduUtils.unpackSeptets(payload, headerOctets, fields);
                charset = CharsetUtil.NAME_GSM8;
            }
            case ENCODING_ASCII7, ENCODING_IA5 -> {
                // 7-bit fields, most significant bit first, after the header and its fill bits.
                BitReader chars = new BitReader(payload);
                int skip = Math.min(PduUtils.headerSeptets(headerOctets), fields);
                chars.read(skip * 7);
                unpacked = new byte[fields - skip];
                for (int i = 0; i < unpacked.length; i++) {
                    unpacked[i] = (byte) chars.read(7);
                }
                charset = CharsetUtil.NAME_ISO_8859_1;
            }
            case ENCODING_UNICODE -> {
                int end = headerOctets + ((payload.length - headerOctets) & ~1);
                unpacked = Arrays.copyOfRange(payload, headerOctets, Math.max(headerOctets, end));
                charset = CharsetUtil.NAME_UCS_2;
            }
            default -> {
                unpacked = Arrays.copyOfRange(payload, headerOctets, payload.length);
                charset = CharsetUtil.NAME_ISO_8859_1;
            }
        }
        info.setUserDataPayload(unpacked);
        if (wapPort) {
            info.setWap(true);
        } else {
            info.setCharset(charset);
            info.setMessage(CharsetUtil.decode(unpacked, charset).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A WDP datagram segment of teleservice WAP: MSG_TYPE (0), TOTAL_SEGMENTS, SEGMENT_NUMBER (from
     * 0), the source and destination ports in segment 0 only, then the data.
     */
    private static void decodeWdp(MessageInfo3gpp2 info, byte[] wdp) throws DecodeException {
        if (wdp.length < 3 || wdp[0] != 0) {
            throw new DecodeException("WAP user data is not a WDP datagram");
        }
        int total = wdp[1] & 0xff;
        int segment = wdp[2] & 0xff;
        if (segment >= total) {
            throw new DecodeException("WDP segment " + segment + " of " + total);
        }
        int start = segment == 0 ? 7 : 3;
        if (start > wdp.length) {
            throw new DecodeException("WDP first segment without its ports");
        }
        info.setWap(true);
        info.setUserDataPayload(Arrays.copyOfRange(wdp, start, wdp.length));
        if (total > 1) {
            info.setConc_sms(1);
            info.setConc_refnr(info.getMessageId());
            info.setConc_msgnr(total);
            info.setConc_seqnr(segment + 1);
        }
    }
}
