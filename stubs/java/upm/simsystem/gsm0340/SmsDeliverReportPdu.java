package upm.simsystem.gsm0340;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: SMS-DELIVER-REPORT (3GPP TS 23.040
 * 9.2.2.1a), MS to SC, for RP-ACK or, with a failure cause, for RP-ERROR.
 */
public class SmsDeliverReportPdu extends Pdu {

    private final boolean error;
    private int tpFailureCause = 0xFF;

    /** error: the report for RP-ERROR, which carries TP-FCS; else the one for RP-ACK. */
    public SmsDeliverReportPdu(boolean error) {
        this.error = error;
    }

    @Override
    public PduConstants.TpMti getTpMessageTypeIndicator() {
        return PduConstants.TpMti.TP_MTI_SMS_DELIVER_REPORT;
    }

    @Override
    public String toString() {
        return "SmsDeliverReportPdu[error=" + error + (error ? String.format(", fcs=0x%02x", tpFailureCause) : "") + ", "
                + userDataToString() + "]";
    }
}
