package upm.simsystem.gsm0340;

import com.cloudhopper.commons.charset.GSMBitPacker;
import com.cloudhopper.commons.charset.GSMCharset;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: helpers for 3GPP TS 23.040 fields
 * (alphabet choice, semi-octets, SCTS time stamps, septet packing after a user data header,
 * the concatenation information elements). The GSM alphabet and the bit packing itself are
 * Cloudhopper's.
 */
public final class PduUtils {

    private static final String SEMI_OCTET_DIGITS = "0123456789*#abc";
    private static final byte CR = 0x0D;

    private PduUtils() {
    }

    /** The concatenation information of one part: reference, total parts, part number (1-based). */
    public static class ConcatenationHeader {
        private final int concatinationReference;
        private final int totalParts;
        private final int partNumber;
        private final boolean reference16Bit;

        private ConcatenationHeader(int concatinationReference, int totalParts, int partNumber, boolean reference16Bit) {
            this.concatinationReference = concatinationReference;
            this.totalParts = totalParts;
            this.partNumber = partNumber;
            this.reference16Bit = reference16Bit;
        }

        public int getConcatinationReference() {
            return concatinationReference;
        }

        public int getTotalParts() {
            return totalParts;
        }

        public int getPartNumber() {
            return partNumber;
        }

        public boolean isReference16Bit() {
            return reference16Bit;
        }

        @Override
        public String toString() {
            return "ConcatenationHeader[ref=" + concatinationReference + ", part " + partNumber + "/" + totalParts
                    + (reference16Bit ? ", 16-bit" : ", 8-bit") + "]";
        }
    }

    /** 0x00 (GSM 7-bit default alphabet) when the text fits it and its extension table, else 0x08 (UCS-2). */
    public static byte selectEncoding(String text) {
        return GSMCharset.canRepresent(text) ? (byte) 0x00 : (byte) 0x08;
    }

    /** ASCII digits ('0'-'9', '*', '#', 'a'-'c') to swapped semi-octets, an odd count filled with 0xF. */
    public static byte[] packSemiOctetRepresentation(byte[] digits) {
        byte[] out = new byte[(digits.length + 1) / 2];
        for (int i = 0; i < digits.length; i++) {
            int nibble = SEMI_OCTET_DIGITS.indexOf(Character.toLowerCase((char) digits[i]));
            if (nibble < 0) {
                throw new IllegalArgumentException("not a semi-octet digit: '" + (char) digits[i] + "'");
            }
            out[i / 2] |= (byte) ((i % 2 == 0) ? nibble : nibble << 4);
        }
        if (digits.length % 2 != 0) {
            out[out.length - 1] |= (byte) 0xF0;
        }
        return out;
    }

    /** Swapped semi-octets at offset to a digit string of at most count digits (stops at a 0xF filler). */
    public static String unpackSemiOctetRepresentation(byte[] data, int offset, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            int b = data[offset + i / 2];
            int nibble = (i % 2 == 0) ? b & 0x0f : (b >> 4) & 0x0f;
            if (nibble == 0x0f) {
                break;
            }
            sb.append(SEMI_OCTET_DIGITS.charAt(nibble));
        }
        return sb.toString();
    }

    /** The first concatenation element (8- or 16-bit reference) in the list, or null. */
    public static ConcatenationHeader parseConcatenationHeader(List<InformationElement> ieList) {
        if (ieList == null) {
            return null;
        }
        for (InformationElement ie : ieList) {
            byte[] d = ie.getData();
            if (ie.getIdentifier() == PduConstants.IEI_CONCATENATED_8BIT && d.length >= 3) {
                return new ConcatenationHeader(d[0] & 0xff, d[1] & 0xff, d[2] & 0xff, false);
            } else if (ie.getIdentifier() == PduConstants.IEI_CONCATENATED_16BIT && d.length >= 4) {
                return new ConcatenationHeader(((d[0] & 0xff) << 8) | (d[1] & 0xff), d[2] & 0xff, d[3] & 0xff, true);
            }
        }
        return null;
    }

    /** Septets a header of headerOctets octets takes, fill bits included. */
    public static int headerSeptets(int headerOctets) {
        return (headerOctets * 8 + 6) / 7;
    }

    /**
     * Packs GSM septets (one a byte) after a user data header (header may be null or empty): the
     * header octets, fill bits up to the next septet boundary, then the septets.
     */
    public static byte[] packSeptets(byte[] header, byte[] septets) {
        int headerOctets = header != null ? header.length : 0;
        int skip = headerSeptets(headerOctets);
        // Zero septets stand where the header goes; once packed they give the header's octets
        // and zero fill bits, and the header octets are written over them.
        byte[] all = new byte[skip + septets.length];
        System.arraycopy(septets, 0, all, skip, septets.length);
        byte[] packed = GSMBitPacker.pack(all);
        if (headerOctets > 0) {
            System.arraycopy(header, 0, packed, 0, headerOctets);
        }
        return packed;
    }

    /**
     * The septets (one a byte) of packed user data of totalSeptets septets (TP-UDL), skipping a
     * header of headerOctets octets and its fill bits. A last CR that ends the septets on an octet
     * boundary is padding (3GPP TS 23.038 6.1.2.1.1) and is dropped.
     */
    public static byte[] unpackSeptets(byte[] packed, int headerOctets, int totalSeptets) {
        // The unpacker drops a last all-zero septet where the octets leave seven spare bits;
        // TP-UDL says whether it belongs to the text, so the length is set from it.
        byte[] all = Arrays.copyOf(GSMBitPacker.unpack(packed), totalSeptets);
        int skip = Math.min(headerSeptets(headerOctets), totalSeptets);
        int end = totalSeptets;
        if (end > skip && all[end - 1] == CR && (end * 7) % 8 == 0) {
            end--;
        }
        return Arrays.copyOfRange(all, skip, end);
    }

    /**
     * Septets to send after a header of headerSeptets septets: a last CR that would end them on an
     * octet boundary is doubled, so that the receiver does not take it for padding.
     */
    public static byte[] protectFinalCr(byte[] septets, int headerSeptets) {
        if (septets.length > 0 && septets[septets.length - 1] == CR && ((headerSeptets + septets.length) * 7) % 8 == 0) {
            byte[] out = Arrays.copyOf(septets, septets.length + 1);
            out[septets.length] = CR;
            return out;
        }
        return septets;
    }

    /** A 7-octet TP-SCTS / TP-DT / absolute TP-VP at offset. */
    public static ZonedDateTime decodeTimestamp(byte[] data, int offset) {
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            f[i] = swappedBcd(data[offset + i]);
        }
        int tz = data[offset + 6];
        int quarters = (tz & 0x07) * 10 + ((tz >> 4) & 0x0f);
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(((tz & 0x08) != 0 ? -quarters : quarters) * 15 * 60);
        return ZonedDateTime.of(LocalDateTime.of(2000 + f[0], f[1], f[2], f[3], f[4], f[5]), zone);
    }

    /** A 7-octet TP-SCTS / TP-DT / absolute TP-VP (whole quarter hours of the offset). */
    public static byte[] encodeTimestamp(ZonedDateTime time) {
        int quarters = time.getOffset().getTotalSeconds() / (15 * 60);
        int q = Math.abs(quarters);
        byte tz = (byte) (((q % 10) << 4) | (q / 10) | (quarters < 0 ? 0x08 : 0));
        return new byte[]{
                toSwappedBcd(time.getYear() % 100), toSwappedBcd(time.getMonthValue()), toSwappedBcd(time.getDayOfMonth()),
                toSwappedBcd(time.getHour()), toSwappedBcd(time.getMinute()), toSwappedBcd(time.getSecond()), tz};
    }

    private static int swappedBcd(byte b) {
        int lo = b & 0x0f;
        int hi = (b >> 4) & 0x0f;
        if (lo > 9 || hi > 9) {
            throw new IllegalArgumentException(String.format("not a BCD octet: 0x%02x", b & 0xff));
        }
        return lo * 10 + hi;
    }

    private static byte toSwappedBcd(int value) {
        return (byte) (((value % 10) << 4) | (value / 10 % 10));
    }
}
