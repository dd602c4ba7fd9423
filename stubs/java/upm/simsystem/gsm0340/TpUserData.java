package upm.simsystem.gsm0340;

import java.util.HexFormat;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: TP-User-Data as a TPDU carries it,
 * with what is needed to read it: TP-UDHI, TP-UDL (septets for the GSM 7-bit alphabet, else
 * octets, header included) and the octets (packed for GSM 7-bit).
 */
public class TpUserData {

    private final boolean headerPresent;
    private final int length;
    private final byte[] bytes;

    public TpUserData(boolean headerPresent, int length, byte[] bytes) {
        this.headerPresent = headerPresent;
        this.length = length;
        this.bytes = bytes != null ? bytes : new byte[0];
    }

    public boolean isHeaderPresent() {
        return headerPresent;
    }

    /** TP-UDL. */
    public int getLength() {
        return length;
    }

    /** The TP-UD octets. */
    public byte[] getBytes() {
        return bytes;
    }

    /** Octets taken by the header including its length octet (0 without a header). */
    public int getHeaderOctets() {
        return headerPresent && bytes.length > 0 ? (bytes[0] & 0xff) + 1 : 0;
    }

    @Override
    public String toString() {
        return "TpUserData[udhi=" + headerPresent + ", udl=" + length + ", ud=" + HexFormat.of().formatHex(bytes) + "]";
    }
}
