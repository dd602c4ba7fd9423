package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): CANCEL_CALL_REQUEST, cancels the
 * send-call with the given vGate call id on the port.
 */
public class CancelCallRequest extends SoipRequest {

    private int vGateCallId;

    public int getvGateCallId() {
        return vGateCallId;
    }
}
