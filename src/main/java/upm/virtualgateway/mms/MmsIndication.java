/*
 * Builds the binary MMS indication that the gateway sends for one port. The constructor copies the
 * IMSI and port id from a Port, and the setters supply the originating address, the destination
 * address and the PDU. toByteArray writes a 12-byte header (type, error code, payload length), a
 * 16-byte IMSI, five ints, the two addresses as NUL-terminated strings, and then the PDU. setPdu
 * must be called before toByteArray or toString, because pdu starts out null.
 */
package upm.virtualgateway.mms;

import java.nio.ByteBuffer;
import java.util.HexFormat;

import upm.virtualgateway.gw.Port;

@SuppressWarnings("unused")
public class MmsIndication {
    private static final int IMSI_SIZE = 16;
    private static final int messageType = 70;
    private static final int errorCode = 0;
    private static final int messageFlag = 1;
    private String imsi;
    private String oad = "";

    public void setOad(String oad) {
        this.oad = oad;
    }

    public void setDad(String dad) {
        this.dad = dad;
    }

    public void setPdu(byte[] pdu) {
        this.pdu = pdu;
    }

    private String dad = "";
    private int portId;
    private byte[] pdu;

    public MmsIndication(Port port) {
        imsi = port.getImsi();
        portId = port.getPortId();
    }

    public byte[] toByteArray() {
        // The +1 counts the terminating NUL that is appended when the string is written; for
        // example, oad "123" gives oadLen 4.
        int oadLen = oad.length() + 1;
        int dadLen = dad.length() + 1;
        // 36 fixed bytes: imsi, port id, flag and the three lengths
        int payloadLen = 3 * 12 + oadLen + dadLen + pdu.length;
        // The 12 header bytes are added to the payload. For example, oad "123", dad "45" and a
        // 10-byte PDU give a payload of 36+4+3+10 = 53 and a message of 65 bytes.
        int messageLen = 12 + payloadLen;
        // Zero-pads the IMSI to exactly 16 bytes; an IMSI whose bytes exceed 16 throws
        // BufferOverflowException.
        byte [] imsiBytes = ByteBuffer.allocate(IMSI_SIZE)
                .put(imsi.getBytes())
                .array();

        // ByteBuffer's default order is big-endian, so every int is written most significant byte
        // first.
        return ByteBuffer.allocate(messageLen)
                .putInt(messageType)
                .putInt(errorCode)
                .putInt(payloadLen)
                .put(imsiBytes)
                .putInt(portId)
                .putInt(messageFlag)
                .putInt(oadLen)
                .putInt(dadLen)
                .putInt(pdu.length)
                .put((oad + "\0").getBytes())
                .put((dad + "\0").getBytes())
                .put(pdu)
                .array();
    }

    @Override
    public String toString() {
        return "MmsIndication [imsi=" + imsi + ", oad=" + oad + ", dad=" + dad + ", portId=" + portId + ", pdu="
                + HexFormat.of().formatHex(pdu) + "]";
    }

    public int getFlags() {
        return messageFlag;
    }

    public String getImsi() {
        return imsi;
    }

    public String getOad() {
        return oad;
    }

    public String getDad() {
        return dad;
    }

    public int getPortId() {
        return portId;
    }

    public byte[] getPdu() {
        return pdu;
    }
}
