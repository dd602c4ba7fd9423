package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): END_SEND_CALL_INDICATION, the end of a
 * send-call.
 */
public class EndSendCallIndication extends SoipIndication {

    private int vGateCallId;
    private int iGateCallId;
    private int carrierMsgId;
    private int advanced;
    private int state;
    private int cause;
    private int cause2;
    private int duration;
    private int mode;

    public void setvGateCallId(int vGateCallId) {
        this.vGateCallId = vGateCallId;
    }

    public void setiGateCallId(int iGateCallId) {
        this.iGateCallId = iGateCallId;
    }

    public void setCarrierMsgId(int carrierMsgId) {
        this.carrierMsgId = carrierMsgId;
    }

    public void setAdvanced(int advanced) {
        this.advanced = advanced;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCause(int cause) {
        this.cause = cause;
    }

    public void setCause2(int cause2) {
        this.cause2 = cause2;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
