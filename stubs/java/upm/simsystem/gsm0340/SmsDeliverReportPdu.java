package upm.simsystem.gsm0340;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: SMS-DELIVER-REPORT (3GPP TS 23.040
 * 9.2.2.1a), MS to SC, for RP-ACK (the gateway sends no other).
 */
public class SmsDeliverReportPdu extends Pdu {

    private final boolean error;

    /** error: the report for RP-ERROR (without TP-FCS); else the one for RP-ACK. */
    public SmsDeliverReportPdu(boolean error) {
        this.error = error;
    }

    @Override
    public PduConstants.TpMti getTpMessageTypeIndicator() {
        return PduConstants.TpMti.TP_MTI_SMS_DELIVER_REPORT;
    }

    @Override
    public String toString() {
        return "SmsDeliverReportPdu[error=" + error + ", "
                + userDataToString() + "]";
    }
}
