package upm.simsystem.gsm0340;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: the fields that the 3GPP TS 23.040
 * TPDUs share: message type, TP-UDHI, TP-PID, TP-DCS, TP-UDL and TP-UD.
 */
public abstract class Pdu {

    private boolean tpUserDataHeaderIndicator;
    private byte tpProtocolIdentifier;
    private TpDataCodingScheme tpDataCodingScheme = new TpDataCodingScheme(0);
    private int tpUserDataLength;
    private byte[] tpUserData = new byte[0];

    public abstract PduConstants.TpMti getTpMessageTypeIndicator();

    public boolean isTpUserDataHeaderIndicator() {
        return tpUserDataHeaderIndicator;
    }

    public void setTpUserDataHeaderIndicator(boolean tpUserDataHeaderIndicator) {
        this.tpUserDataHeaderIndicator = tpUserDataHeaderIndicator;
    }

    public byte getTpProtocolIdentifier() {
        return tpProtocolIdentifier;
    }

    public void setTpProtocolIdentifier(byte tpProtocolIdentifier) {
        this.tpProtocolIdentifier = tpProtocolIdentifier;
    }

    public TpDataCodingScheme getTpDataCodingScheme() {
        return tpDataCodingScheme;
    }

    public void setTpDataCodingScheme(TpDataCodingScheme tpDataCodingScheme) {
        this.tpDataCodingScheme = tpDataCodingScheme;
    }

    /** TP-UDL: septets for the GSM 7-bit alphabet, else octets; the header counts. */
    public int getTpUserDataLength() {
        return tpUserDataLength;
    }

    public void setTpUserDataLength(int tpUserDataLength) {
        this.tpUserDataLength = tpUserDataLength;
    }

    /** The user data together with TP-UDHI and TP-UDL, as PduParser's user data readers take it. */
    public TpUserData getTpUserData() {
        return new TpUserData(tpUserDataHeaderIndicator, tpUserDataLength, tpUserData);
    }

    /** The TP-UD octets (packed for GSM 7-bit, the header included); set TP-UDL and TP-UDHI apart. */
    public void setTpUserData(byte[] tpUserData) {
        this.tpUserData = tpUserData != null ? tpUserData : new byte[0];
    }

    /** TP-UD, TP-UDL and TP-UDHI from one segment of PduGenerator. */
    public void setTpUserData(PduGenerator.UserData segment) {
        this.tpUserData = segment.getUserData();
        this.tpUserDataLength = segment.getUserDataSize();
        this.tpUserDataHeaderIndicator = segment.isHeaderPresent();
    }

    byte[] getTpUserDataOctets() {
        return tpUserData;
    }

    protected String userDataToString() {
        return "udhi=" + tpUserDataHeaderIndicator + ", pid=" + (tpProtocolIdentifier & 0xff) + ", " + tpDataCodingScheme
                + ", udl=" + tpUserDataLength + ", ud=" + java.util.HexFormat.of().formatHex(tpUserData);
    }
}
