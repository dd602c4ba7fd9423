package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): SMS_MESSAGE_INDICATION, an incoming SMS
 * or USSD text.
 */
public class SmsMessageIndication extends SoipIndication {

    private int port;
    private String imsi;
    private String oad;
    private int timestamp;
    private String sms;
    private byte[] pdu;
    private int pduLen;
    private int flag;
    private int info;
    private int carrierMsgId;

    public void setPort(int port) {
        this.port = port;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setOAD(String oad) {
        this.oad = oad;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public void setPdu(byte[] pdu) {
        this.pdu = pdu;
    }

    public void setPduLen(int pduLen) {
        this.pduLen = pduLen;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setInfo(int info) {
        this.info = info;
    }

    public void setCarrierMsgId(int carrierMsgId) {
        this.carrierMsgId = carrierMsgId;
    }
}
