package upm.ts24011;

/**
 * Stand-in replacement for the maker's TS 24.011 library: RP message types (3GPP TS 24.011 table
 * 8.3). The MTI value is the type's base plus one for the network-to-MS direction; RP-SMMA exists
 * only MS to network, and its network-to-MS value (7) is reserved.
 */
public enum RPMessageType {
    RP_DATA(0),
    RP_ACK(2),
    RP_ERROR(4),
    RP_SMMA(6),
    RP_RESERVED(7);

    private final int base;

    RPMessageType(int base) {
        this.base = base;
    }

    /** The MTI value (0..7) of this type in the given direction. */
    public int getValue(RPMessageDirection direction) {
        if (this == RP_SMMA && direction == RPMessageDirection.NtoMS) {
            throw new IllegalArgumentException("RP-SMMA is sent by the mobile station only");
        }
        if (this == RP_RESERVED) {
            return base;
        }
        return base | (direction == RPMessageDirection.NtoMS ? 1 : 0);
    }

    public static RPMessageType fromMti(int mti) {
        return switch (mti & 0x07) {
            case 0, 1 -> RP_DATA;
            case 2, 3 -> RP_ACK;
            case 4, 5 -> RP_ERROR;
            case 6 -> RP_SMMA;
            default -> RP_RESERVED;
        };
    }

    public static RPMessageDirection directionOfMti(int mti) {
        return (mti & 0x01) != 0 ? RPMessageDirection.NtoMS : RPMessageDirection.MStoN;
    }
}
