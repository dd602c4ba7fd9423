package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): SEND_MMS_CONFIRMATION, the outcome of an
 * MMS send.
 */
public class SendMmsConfirmation extends SoipConfirmation {

    private int callId;
    private int iGateCallId;
    private int state;
    private int flag;
    private int cause;
    private String imsi;
    private int port;
    private int info;

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setiGateCallId(int iGateCallId) {
        this.iGateCallId = iGateCallId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setCause(int cause) {
        this.cause = cause;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setInfo(int info) {
        this.info = info;
    }
}
