package upm.ts24011;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in replacement for the maker's TS 24.011 library: an RP originator or destination address
 * (3GPP TS 24.011 8.2.5.1/8.2.5.2, coded as the called party BCD number of TS 24.008 10.5.4.7):
 * type of number, numbering plan, BCD digits. An empty address has length 0.
 */
public class RPAddress {

    private static final String DIGITS = "0123456789*#abc";

    /** Type of number, bits 7..5 of the first value octet. */
    public enum TypeOfNumber {
        UNKNOWN(0), INTERNATIONAL(1), NATIONAL(2), NETWORK_SPECIFIC(3), SUBSCRIBER(4), ALPHANUMERIC(5), ABBREVIATED(6), RESERVED(7);

        private final int value;

        TypeOfNumber(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static TypeOfNumber valueOf(int value) {
            return values()[value & 0x07];
        }
    }

    /** Numbering plan identification, bits 4..1 of the first value octet. */
    public enum NumberingPlanIdentification {
        UNKNOWN(0), ISDN(1), DATA(3), TELEX(4), SERVICE_CENTER_SPECIFIC_1(5), SERVICE_CENTER_SPECIFIC_2(6), NATIONAL(8),
        PRIVATE(9), ERMES(10), RESERVED(15);

        private final int value;

        NumberingPlanIdentification(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static NumberingPlanIdentification valueOf(int value) {
            for (NumberingPlanIdentification n : values()) {
                if (n.value == (value & 0x0f)) {
                    return n;
                }
            }
            return RESERVED;
        }
    }

    private TypeOfNumber ton;
    private NumberingPlanIdentification npi;
    private String number;

    /**
     * From a number string: "+49..." or "0049..." is international, other digits are of unknown
     * type; both in the ISDN/E.164 plan. Null or empty gives the empty address.
     */
    public RPAddress(String number) {
        String n = number != null ? number.trim() : "";
        TypeOfNumber t = TypeOfNumber.UNKNOWN;
        if (n.startsWith("+")) {
            n = n.substring(1);
            t = TypeOfNumber.INTERNATIONAL;
        } else if (n.startsWith("00")) {
            n = n.substring(2);
            t = TypeOfNumber.INTERNATIONAL;
        }
        set(n, t, NumberingPlanIdentification.ISDN);
    }

    /** From the digits as they are sent, with their type of number and numbering plan. */
    private RPAddress(String digits, TypeOfNumber ton, NumberingPlanIdentification npi) {
        set(digits != null ? digits : "", ton, npi);
    }

    private void set(String digits, TypeOfNumber ton, NumberingPlanIdentification npi) {
        for (char c : digits.toCharArray()) {
            if (DIGITS.indexOf(Character.toLowerCase(c)) < 0) {
                throw new IllegalArgumentException("not a BCD digit in RP address: '" + c + "'");
            }
        }
        this.number = digits.toLowerCase();
        this.ton = ton;
        this.npi = npi;
    }

    public TypeOfNumber getTon() {
        return ton;
    }

    public NumberingPlanIdentification getNpi() {
        return npi;
    }

    /** The digits, without '+' ("" for the empty address). */
    public String getNumber() {
        return number;
    }

    /** Length octet, then (unless empty) the TON/NPI octet and the BCD digits, filler 0xF. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (number.isEmpty()) {
            out.write(0);
            return out.toByteArray();
        }
        byte[] bcd = new byte[(number.length() + 1) / 2];
        for (int i = 0; i < number.length(); i++) {
            int nibble = DIGITS.indexOf(number.charAt(i));
            bcd[i / 2] |= (byte) (i % 2 == 0 ? nibble : nibble << 4);
        }
        if (number.length() % 2 != 0) {
            bcd[bcd.length - 1] |= (byte) 0xF0;
        }
        out.write(bcd.length + 1);
        out.write(0x80 | (ton.getValue() << 4) | npi.getValue());
        out.writeBytes(bcd);
        return out.toByteArray();
    }

    /** The address value (after its length octet) of the given length. */
    static RPAddress fromBytes(byte[] data, int offset, int length) {
        if (length == 0) {
            return new RPAddress("");
        }
        int toa = data[offset] & 0xff;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < length; i++) {
            int b = data[offset + i];
            for (int nibble : new int[]{b & 0x0f, (b >> 4) & 0x0f}) {
                if (nibble == 0x0f) {
                    break;
                }
                sb.append(DIGITS.charAt(nibble));
            }
        }
        return new RPAddress(sb.toString(), TypeOfNumber.valueOf(toa >> 4), NumberingPlanIdentification.valueOf(toa));
    }

    @Override
    public String toString() {
        return number.isEmpty() ? "(empty)" : (ton == TypeOfNumber.INTERNATIONAL ? "+" : "") + number + " [" + ton + "/" + npi + "]";
    }
}
