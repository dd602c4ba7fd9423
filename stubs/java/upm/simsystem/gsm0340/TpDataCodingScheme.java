package upm.simsystem.gsm0340;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: TP-Data-Coding-Scheme (3GPP TS 23.038
 * chapter 4), reduced to what a TPDU reader needs: the alphabet.
 */
public class TpDataCodingScheme {

    /** The alphabet, valued as DCS bits 3..2 in place (0x00, 0x04, 0x08, 0x0C). */
    public enum DataCodingSchemeAlphabet {
        DEFAULT_ALPHABIT(0x00),
        EIGHT_BIT_DATA(0x04),
        UCS2(0x08),
        RESERVED(0x0C);

        private final int value;

        DataCodingSchemeAlphabet(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /** From a general-group DCS value: 0x00 GSM 7-bit, 0x04 8-bit data, 0x08 UCS-2. */
        public static DataCodingSchemeAlphabet valueOf(int dcs) {
            for (DataCodingSchemeAlphabet a : values()) {
                if (a.value == (dcs & 0x0C)) {
                    return a;
                }
            }
            return RESERVED;
        }
    }

    private final int value;

    public TpDataCodingScheme(int value) {
        this.value = value & 0xff;
    }

    /** General data coding group, uncompressed, no message class. */
    public static TpDataCodingScheme createGeneralGroupDcs(DataCodingSchemeAlphabet alphabet) {
        return new TpDataCodingScheme(alphabet.getValue());
    }

    public int getValue() {
        return value;
    }

    public DataCodingSchemeAlphabet getAlphabet() {
        int group = value >> 4;
        if (group <= 0x07) {                  // general data coding and automatic deletion groups
            return DataCodingSchemeAlphabet.valueOf(value);
        } else if (group == 0x0E) {           // message waiting, store, UCS-2
            return DataCodingSchemeAlphabet.UCS2;
        } else if (group == 0x0F) {           // data coding / message class
            return (value & 0x04) != 0 ? DataCodingSchemeAlphabet.EIGHT_BIT_DATA : DataCodingSchemeAlphabet.DEFAULT_ALPHABIT;
        }
        // message waiting discard/store (GSM 7-bit) and the reserved groups, read as GSM 7-bit
        return DataCodingSchemeAlphabet.DEFAULT_ALPHABIT;
    }

    /** True when the text is compressed (general groups, bit 5), which this reader cannot undo. */
    public boolean isCompressed() {
        return (value >> 6) <= 1 && (value & 0x20) != 0;
    }

    @Override
    public String toString() {
        return String.format("DCS[0x%02x %s]", value, getAlphabet());
    }
}
