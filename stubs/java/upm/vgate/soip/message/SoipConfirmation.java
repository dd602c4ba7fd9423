package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): base of the gateway's answer to a
 * request, sent on the link the request came on.
 */
public abstract class SoipConfirmation extends SoipMessage {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
