package upm.simsystem.gsm0340;

import java.util.HexFormat;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: one information element of a
 * TP-User-Data-Header (3GPP TS 23.040 9.2.3.24): identifier, length, data.
 */
public class InformationElement {

    private final int identifier;
    private final byte[] data;

    public InformationElement(int identifier, byte[] data) {
        this.identifier = identifier & 0xff;
        this.data = data != null ? data : new byte[0];
    }

    public int getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    /** Concatenation element; 8-bit reference (IEI 0x00) unless reference16Bit (IEI 0x08). */
    public static InformationElement concatenation(int reference, int totalParts, int partNumber, boolean reference16Bit) {
        if (reference16Bit) {
            return new InformationElement(PduConstants.IEI_CONCATENATED_16BIT,
                    new byte[]{(byte) (reference >> 8), (byte) reference, (byte) totalParts, (byte) partNumber});
        }
        return new InformationElement(PduConstants.IEI_CONCATENATED_8BIT, new byte[]{(byte) reference, (byte) totalParts, (byte) partNumber});
    }

    /** Application port addressing with 16-bit ports (IEI 0x05): destination, then originator. */
    public static InformationElement ports16Bit(int destinationPort, int originatorPort) {
        return new InformationElement(PduConstants.IEI_PORT_16BIT,
                new byte[]{(byte) (destinationPort >> 8), (byte) destinationPort, (byte) (originatorPort >> 8), (byte) originatorPort});
    }

    @Override
    public String toString() {
        return String.format("IE[0x%02x: %s]", identifier, HexFormat.of().formatHex(data));
    }
}
