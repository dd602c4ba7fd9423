package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): SEND_CALL_CONFIRMATION.
 */
public class SendCallConfirmation extends SoipConfirmation {

    private int vGateCallId;
    private int iGateCallId;
    private int advanced;
    private int state;

    public void setvGateCallId(int vGateCallId) {
        this.vGateCallId = vGateCallId;
    }

    public void setiGateCallId(int iGateCallId) {
        this.iGateCallId = iGateCallId;
    }

    public void setAdvanced(int advanced) {
        this.advanced = advanced;
    }

    public void setState(int state) {
        this.state = state;
    }
}
