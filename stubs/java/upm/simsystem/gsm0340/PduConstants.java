package upm.simsystem.gsm0340;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: constants of 3GPP TS 23.040 TPDUs
 * (message type indicator, validity period format, information element identifiers).
 */
public final class PduConstants {

    private PduConstants() {
    }

    /** TP-MTI. The two-bit value is shared by the MS-to-SC and SC-to-MS types. */
    public enum TpMti {
        TP_MTI_SMS_DELIVER,
        TP_MTI_SMS_DELIVER_REPORT,
        TP_MTI_SMS_SUBMIT,
        TP_MTI_SMS_STATUS_REPORT
    }

    /** TP-VPF (bits 4 and 3 of the first octet of an SMS-SUBMIT). */
    public enum TpValidityPeriodFormat {
        TP_VPF_NOT_PRESENT(0x00),
        TP_VPF_ENHANCED_FORMAT(0x01),
        TP_VPF_INEGER_REPRESENTATION(0x02),
        TP_VPF_SEMI_OCTET_REPRESENTATION(0x03);

        private final int value;

        TpValidityPeriodFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static TpValidityPeriodFormat valueOf(int value) {
            for (TpValidityPeriodFormat f : values()) {
                if (f.value == (value & 0x03)) {
                    return f;
                }
            }
            throw new IllegalArgumentException("TP-VPF " + value);
        }
    }

    /** Concatenated short message, 8-bit reference. */
    public static final int IEI_CONCATENATED_8BIT = 0x00;
    /** Application port addressing, 16-bit ports. */
    public static final int IEI_PORT_16BIT = 0x05;
    /** Concatenated short message, 16-bit reference. */
    public static final int IEI_CONCATENATED_16BIT = 0x08;

    /** WAP push destination port (WDP, 2948). */
    public static final int PORT_WAP_PUSH = 0x0B84;

    /** Maximum TP-User-Data octets of one TPDU. */
    public static final int MAX_USER_DATA_OCTETS = 140;
}
