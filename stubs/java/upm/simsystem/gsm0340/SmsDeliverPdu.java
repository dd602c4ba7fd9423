package upm.simsystem.gsm0340;

import java.time.ZonedDateTime;

/**
 * Stand-in replacement for the maker's GSM 03.40 library: SMS-DELIVER (3GPP TS 23.040 9.2.2.1),
 * SC to MS.
 */
public class SmsDeliverPdu extends Pdu {

    private boolean tpMoreMessagesToSend;
    private boolean tpLoopPrevention;
    private boolean tpStatusReportIndication;
    private boolean tpReplyPath;
    private Address tpOriginatingAddress = new Address();
    private ZonedDateTime tpServiceCentreTimeStamp = ZonedDateTime.now().withNano(0);

    @Override
    public PduConstants.TpMti getTpMessageTypeIndicator() {
        return PduConstants.TpMti.TP_MTI_SMS_DELIVER;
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

    public boolean isTpStatusReportIndication() {
        return tpStatusReportIndication;
    }

    public void setTpStatusReportIndication(boolean tpStatusReportIndication) {
        this.tpStatusReportIndication = tpStatusReportIndication;
    }

    public boolean isTpReplyPath() {
        return tpReplyPath;
    }

    public void setTpReplyPath(boolean tpReplyPath) {
        this.tpReplyPath = tpReplyPath;
    }

    public Address getTpOriginatingAddress() {
        return tpOriginatingAddress;
    }

    public void setTpOriginatingAddress(Address tpOriginatingAddress) {
        this.tpOriginatingAddress = tpOriginatingAddress;
    }

    public ZonedDateTime getTpServiceCentreTimeStamp() {
        return tpServiceCentreTimeStamp;
    }

    public void setTpServiceCentreTimeStamp(ZonedDateTime tpServiceCentreTimeStamp) {
        this.tpServiceCentreTimeStamp = tpServiceCentreTimeStamp;
    }

    @Override
    public String toString() {
        return "SmsDeliverPdu[oa=" + tpOriginatingAddress + ", scts=" + tpServiceCentreTimeStamp + ", mms=" + tpMoreMessagesToSend
                + ", sri=" + tpStatusReportIndication + ", rp=" + tpReplyPath + ", " + userDataToString() + "]";
    }
}
