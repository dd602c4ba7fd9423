package upm.simsystem.gsm0340;

import java.time.ZonedDateTime;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: SMS-STATUS-REPORT (3GPP TS 23.040
 * 9.2.2.3), SC to MS. TP-PID, TP-DCS and TP-UD are optional; TP-PI says which are present.
 */
public class SmsStatusReportPdu extends Pdu {

    private boolean tpMoreMessagesToSend;
    private boolean tpLoopPrevention;
    private boolean tpStatusReportQualifier;
    private int tpMessageReference;
    private Address tpRecipientAddress = new Address();
    private ZonedDateTime tpServiceCentreTimeStamp = ZonedDateTime.now().withNano(0);
    private ZonedDateTime tpDischargeTime = ZonedDateTime.now().withNano(0);
    private int tpStatus;

    @Override
    public PduConstants.TpMti getTpMessageTypeIndicator() {
        return PduConstants.TpMti.TP_MTI_SMS_STATUS_REPORT;
    }

    /** TP-MMS: true when more messages are waiting in the SC (the bit is then 0). */
    public boolean isTpMoreMessagesToSend() {
        return tpMoreMessagesToSend;
    }

    public void setTpMoreMessagesToSend(boolean tpMoreMessagesToSend) {
        this.tpMoreMessagesToSend = tpMoreMessagesToSend;
    }

    public boolean isTpLoopPrevention() {
        return tpLoopPrevention;
    }

    public void setTpLoopPrevention(boolean tpLoopPrevention) {
        this.tpLoopPrevention = tpLoopPrevention;
    }

    /** TP-SRQ: false when the report answers an SMS-SUBMIT, true for an SMS-COMMAND. */
    public boolean isTpStatusReportQualifier() {
        return tpStatusReportQualifier;
    }

    public void setTpStatusReportQualifier(boolean tpStatusReportQualifier) {
        this.tpStatusReportQualifier = tpStatusReportQualifier;
    }

    /** TP-MR of the SMS-SUBMIT the report is about. */
    public int getTpMessageReference() {
        return tpMessageReference;
    }

    public void setTpMessageReference(int tpMessageReference) {
        this.tpMessageReference = tpMessageReference & 0xff;
    }

    public Address getTpRecipientAddress() {
        return tpRecipientAddress;
    }

    public void setTpRecipientAddress(Address tpRecipientAddress) {
        this.tpRecipientAddress = tpRecipientAddress;
    }

    public ZonedDateTime getTpServiceCentreTimeStamp() {
        return tpServiceCentreTimeStamp;
    }

    public void setTpServiceCentreTimeStamp(ZonedDateTime tpServiceCentreTimeStamp) {
        this.tpServiceCentreTimeStamp = tpServiceCentreTimeStamp;
    }

    public ZonedDateTime getTpDischargeTime() {
        return tpDischargeTime;
    }

    public void setTpDischargeTime(ZonedDateTime tpDischargeTime) {
        this.tpDischargeTime = tpDischargeTime;
    }

    /** TP-ST, 0..255: 0x00 delivered, 0x20..0x3F temporary error, 0x40.. permanent error. */
    public int getTpStatus() {
        return tpStatus;
    }

    public void setTpStatus(int tpStatus) {
        this.tpStatus = tpStatus & 0xff;
    }

    @Override
    public String toString() {
        return "SmsStatusReportPdu[mr=" + tpMessageReference + ", ra=" + tpRecipientAddress + ", scts=" + tpServiceCentreTimeStamp
                + ", dt=" + tpDischargeTime + String.format(", st=0x%02x", tpStatus) + ", srq=" + tpStatusReportQualifier
                + ", " + userDataToString() + "]";
    }
}
