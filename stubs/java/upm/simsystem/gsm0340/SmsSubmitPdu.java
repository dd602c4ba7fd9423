package upm.simsystem.gsm0340;

import upm.simsystem.gsm0340.PduConstants.TpValidityPeriodFormat;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: SMS-SUBMIT (3GPP TS 23.040 9.2.2.2),
 * MS to SC.
 */
public class SmsSubmitPdu extends Pdu {

    private boolean tpRejectDuplicates;
    private TpValidityPeriodFormat tpValidityPeriodFormat = TpValidityPeriodFormat.TP_VPF_NOT_PRESENT;
    private boolean tpStatusReportRequest;
    private boolean tpReplyPath;
    private int tpMessageReference;
    private Address tpDestinationAddress = new Address();
    private int tpValidityPeriod;
    private byte[] tpValidityPeriodOctets;

    @Override
    public PduConstants.TpMti getTpMessageTypeIndicator() {
        return PduConstants.TpMti.TP_MTI_SMS_SUBMIT;
    }

    public boolean isTpRejectDuplicates() {
        return tpRejectDuplicates;
    }

    public void setTpRejectDuplicates(boolean tpRejectDuplicates) {
        this.tpRejectDuplicates = tpRejectDuplicates;
    }

    public TpValidityPeriodFormat getTpValidityPeriodFormat() {
        return tpValidityPeriodFormat;
    }

    public void setTpValidityPeriodFormat(TpValidityPeriodFormat tpValidityPeriodFormat) {
        this.tpValidityPeriodFormat = tpValidityPeriodFormat;
    }

    public boolean isTpStatusReportRequest() {
        return tpStatusReportRequest;
    }

    public void setTpStatusReportRequest(boolean tpStatusReportRequest) {
        this.tpStatusReportRequest = tpStatusReportRequest;
    }

    public boolean isTpReplyPath() {
        return tpReplyPath;
    }

    public void setTpReplyPath(boolean tpReplyPath) {
        this.tpReplyPath = tpReplyPath;
    }

    public int getTpMessageReference() {
        return tpMessageReference;
    }

    /** TP-MR, one octet: a byte argument is taken unsigned. */
    public void setTpMessageReference(int tpMessageReference) {
        this.tpMessageReference = tpMessageReference & 0xff;
    }

    public Address getTpDestinationAddress() {
        return tpDestinationAddress;
    }

    public void setTpDestinationAddress(Address tpDestinationAddress) {
        this.tpDestinationAddress = tpDestinationAddress;
    }

    /** TP-VP in the relative (integer) format, 0..255. */
    public int getTpValidityPeriod() {
        return tpValidityPeriod;
    }

    public void setTpValidityPeriod(int tpValidityPeriod) {
        this.tpValidityPeriod = tpValidityPeriod & 0xff;
    }

    /** TP-VP in the absolute or enhanced format: its seven octets. */
    public byte[] getTpValidityPeriodOctets() {
        return tpValidityPeriodOctets;
    }

    public void setTpValidityPeriodOctets(byte[] tpValidityPeriodOctets) {
        this.tpValidityPeriodOctets = tpValidityPeriodOctets;
    }

    @Override
    public String toString() {
        return "SmsSubmitPdu[mr=" + tpMessageReference + ", da=" + tpDestinationAddress + ", rd=" + tpRejectDuplicates
                + ", srr=" + tpStatusReportRequest + ", rp=" + tpReplyPath + ", vpf=" + tpValidityPeriodFormat
                + ", vp=" + (tpValidityPeriodOctets != null ? java.util.HexFormat.of().formatHex(tpValidityPeriodOctets) : tpValidityPeriod)
                + ", " + userDataToString() + "]";
    }
}
