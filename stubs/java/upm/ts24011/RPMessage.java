package upm.ts24011;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Stand-in replacement for the maker's TS 24.011 library: an RP message (3GPP TS 24.011 7.3):
 * RP-DATA (originator and destination address, user data), RP-ACK (optional user data), RP-ERROR
 * (cause, optional user data) and RP-SMMA, in either direction.
 */
public class RPMessage {

    /** IEI of RP-User-Data in RP-ACK and RP-ERROR (in RP-DATA it is mandatory and has no IEI). */
    private static final int IEI_USER_DATA = 0x41;

    private RPMessageDirection direction = RPMessageDirection.MStoN;
    private RPMessageType type = RPMessageType.RP_DATA;
    private byte messageReference;
    private RPAddress originatorAddress = new RPAddress("");
    private RPAddress destinationAddress = new RPAddress("");
    private byte[] userData;
    private RPCause causeValue;

    public RPMessage() {
    }

    public RPMessage(RPMessageDirection direction, RPMessageType type, byte messageReference) {
        this.direction = direction;
        this.type = type;
        this.messageReference = messageReference;
    }

    /**
     * Reads an RP message that travels in the given direction; one that carries the other
     * direction's MTI, or that is cut short, throws IllegalArgumentException.
     */
    public static RPMessage parse(RPMessageDirection direction, byte[] data) {
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("RP message shorter than two octets");
        }
        int mti = data[0] & 0x07;
        if (RPMessageType.directionOfMti(mti) != direction) {
            throw new IllegalArgumentException("RP MTI " + mti + " is not a " + direction + " message");
        }
        RPMessage m = new RPMessage(direction, RPMessageType.fromMti(mti), data[1]);
        int pos = 2;
        try {
            switch (m.type) {
                case RP_DATA -> {
                    int len = data[pos] & 0xff;
                    m.originatorAddress = RPAddress.fromBytes(data, pos + 1, len);
                    pos += 1 + len;
                    len = data[pos] & 0xff;
                    m.destinationAddress = RPAddress.fromBytes(data, pos + 1, len);
                    pos += 1 + len;
                    len = data[pos] & 0xff;
                    m.userData = range(data, pos + 1, len);
                }
                case RP_ACK -> m.userData = optionalUserData(data, pos);
                case RP_ERROR -> {
                    int len = data[pos] & 0xff;
                    if (len < 1) {
                        throw new IllegalArgumentException("RP-Cause without a cause value");
                    }
                    m.causeValue = new RPCause(data[pos + 1], len > 1 ? range(data, pos + 2, len - 1) : null);
                    m.userData = optionalUserData(data, pos + 1 + len);
                }
                default -> {
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("RP message cut short: " + HexFormat.of().formatHex(data), ex);
        }
        return m;
    }

    private static byte[] optionalUserData(byte[] data, int pos) {
        if (pos < data.length && (data[pos] & 0xff) == IEI_USER_DATA) {
            return range(data, pos + 2, data[pos + 1] & 0xff);
        }
        return null;
    }

    private static byte[] range(byte[] data, int from, int length) {
        if (from + length > data.length) {
            throw new IllegalArgumentException("RP element runs past the end of the message");
        }
        return Arrays.copyOfRange(data, from, from + length);
    }

    /** The message's octets. */
    public byte[] emit() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type.getValue(direction));
        out.write(messageReference);
        switch (type) {
            case RP_DATA -> {
                if (userData == null) {
                    throw new IllegalStateException("RP-DATA needs user data");
                }
                out.writeBytes(originatorAddress.toBytes());
                out.writeBytes(destinationAddress.toBytes());
                writeLength(out, userData.length);
                out.writeBytes(userData);
            }
            case RP_ACK -> writeOptionalUserData(out);
            case RP_ERROR -> {
                if (causeValue == null) {
                    throw new IllegalStateException("RP-ERROR needs a cause");
                }
                byte[] diagnostic = causeValue.getDiagnostic() != null ? causeValue.getDiagnostic() : new byte[0];
                out.write(1 + diagnostic.length);
                out.write(causeValue.getValue());
                out.writeBytes(diagnostic);
                writeOptionalUserData(out);
            }
            default -> {
            }
        }
        return out.toByteArray();
    }

    private void writeOptionalUserData(ByteArrayOutputStream out) {
        if (userData != null) {
            out.write(IEI_USER_DATA);
            writeLength(out, userData.length);
            out.writeBytes(userData);
        }
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length > 255) {
            throw new IllegalStateException("RP user data longer than 255 octets");
        }
        out.write(length);
    }

    public void setDirection(RPMessageDirection direction) {
        this.direction = direction;
    }

    public RPMessageType getType() {
        return type;
    }

    public void setType(RPMessageType type) {
        this.type = type;
    }

    public byte getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(byte messageReference) {
        this.messageReference = messageReference;
    }

    /** RP-Originator-Address: the SC in a network-to-MS RP-DATA, empty otherwise. */
    public RPAddress getOriginatorAddress() {
        return originatorAddress;
    }

    public void setOriginatorAddress(RPAddress originatorAddress) {
        this.originatorAddress = originatorAddress != null ? originatorAddress : new RPAddress("");
    }

    /** RP-Destination-Address: the SC in an MS-to-network RP-DATA, empty otherwise. */
    public RPAddress getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(RPAddress destinationAddress) {
        this.destinationAddress = destinationAddress != null ? destinationAddress : new RPAddress("");
    }

    /** RP-User-Data: the TPDU, or null when an RP-ACK or RP-ERROR carries none. */
    public byte[] getUserData() {
        return userData;
    }

    public void setUserData(byte[] userData) {
        this.userData = userData;
    }

    /** RP-Cause of an RP-ERROR, null otherwise. */
    public RPCause getCauseValue() {
        return causeValue;
    }

    public void setCauseValue(RPCause causeValue) {
        this.causeValue = causeValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RPMessage[").append(type).append(' ').append(direction)
                .append(", ref=").append(Byte.toUnsignedInt(messageReference));
        if (type == RPMessageType.RP_DATA) {
            sb.append(", oa=").append(originatorAddress).append(", da=").append(destinationAddress);
        }
        if (causeValue != null) {
            sb.append(", cause=").append(causeValue);
        }
        if (userData != null) {
            sb.append(", ud=").append(HexFormat.of().formatHex(userData));
        }
        return sb.append(']').toString();
    }
}
