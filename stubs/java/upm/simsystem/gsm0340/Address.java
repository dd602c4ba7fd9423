package upm.simsystem.gsm0340;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMBitPacker;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: a TP address (3GPP TS 23.040 9.1.2.5):
 * type of number, numbering plan and the value, as semi-octets or, for the alphanumeric type,
 * GSM 7-bit packed text.
 */
public class Address {

    /** Type of number, bits 6..4 of the type-of-address octet. */
    public enum TypeOfNumber {
        Unknown(0),
        International_number(1),
        National_number(2),
        Network_specific_number(3),
        Subscriber_number(4),
        Alphanumeric(5),
        Abbreviated_number(6),
        Reserved_for_extension(7);

        private final int value;

        TypeOfNumber(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static TypeOfNumber valueOf(int value) {
            for (TypeOfNumber t : values()) {
                if (t.value == (value & 0x07)) {
                    return t;
                }
            }
            return Unknown;
        }
    }

    /** Numbering plan identification, bits 3..0 of the type-of-address octet. */
    public enum NumberingPlanIdentification {
        Unknown(0),
        Telephone_numbering_plan_E164_E163(1),
        Data_numbering_plan(3),
        Telex_numbering_plan(4),
        Service_centre_specific_plan_1(5),
        Service_centre_specific_plan_2(6),
        National_numbering_plan(8),
        Private_numbering_plan(9),
        ERMES_numbering_plan(10),
        Reserved_for_extension(15);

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
            return Unknown;
        }
    }

    private TypeOfNumber typeOfNumber = TypeOfNumber.Unknown;
    private NumberingPlanIdentification numberingPlanIdentification = NumberingPlanIdentification.Unknown;
    private String addressValue = "";

    public Address() {
    }

    public Address(String addressValue, TypeOfNumber typeOfNumber, NumberingPlanIdentification numberingPlanIdentification) {
        setAddressValue(addressValue);
        this.typeOfNumber = typeOfNumber;
        this.numberingPlanIdentification = numberingPlanIdentification;
    }

    public TypeOfNumber getTypeOfNumber() {
        return typeOfNumber;
    }

    public void setTypeOfNumber(TypeOfNumber typeOfNumber) {
        this.typeOfNumber = typeOfNumber;
    }

    public void setNumberingPlanIdentification(NumberingPlanIdentification numberingPlanIdentification) {
        this.numberingPlanIdentification = numberingPlanIdentification;
    }

    /** Digits (without '+') or, for the alphanumeric type, the text. */
    public String getAddressValue() {
        return addressValue;
    }

    public void setAddressValue(String addressValue) {
        this.addressValue = addressValue != null ? addressValue : "";
    }

    /** The type-of-address octet: 1, TON, NPI. */
    public int getTypeOfAddress() {
        return 0x80 | (typeOfNumber.getValue() << 4) | numberingPlanIdentification.getValue();
    }

    private void setTypeOfAddress(int toa) {
        typeOfNumber = TypeOfNumber.valueOf((toa >> 4) & 0x07);
        numberingPlanIdentification = NumberingPlanIdentification.valueOf(toa & 0x0f);
    }

    /** Address-Length, type-of-address and value octets as in a TPDU. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] value;
        int length;
        if (typeOfNumber == TypeOfNumber.Alphanumeric) {
            byte[] septets = CharsetUtil.encode(addressValue, CharsetUtil.CHARSET_GSM);
            value = GSMBitPacker.pack(septets);
            length = (septets.length * 7 + 3) / 4;
        } else {
            value = PduUtils.packSemiOctetRepresentation(addressValue.getBytes());
            length = addressValue.length();
        }
        out.write(length);
        out.write(getTypeOfAddress());
        out.writeBytes(value);
        return out.toByteArray();
    }

    /** Reads an address at offset; returns it and leaves its size in octets in consumed[0]. */
    static Address parse(byte[] data, int offset, int[] consumed) {
        int length = data[offset] & 0xff;
        int octets = (length + 1) / 2;
        if (offset + 2 + octets > data.length) {
            throw new IllegalArgumentException("address runs past the end of the TPDU");
        }
        Address address = new Address();
        address.setTypeOfAddress(data[offset + 1] & 0xff);
        if (address.typeOfNumber == TypeOfNumber.Alphanumeric) {
            byte[] packed = java.util.Arrays.copyOfRange(data, offset + 2, offset + 2 + octets);
            int septets = length * 4 / 7;
            address.addressValue = CharsetUtil.decode(PduUtils.unpackSeptets(packed, 0, septets), CharsetUtil.CHARSET_GSM);
        } else {
            address.addressValue = PduUtils.unpackSemiOctetRepresentation(data, offset + 2, length);
        }
        consumed[0] = 2 + octets;
        return address;
    }

    @Override
    public String toString() {
        return "Address[" + typeOfNumber + "/" + numberingPlanIdentification + ": " + addressValue + "]";
    }
}
