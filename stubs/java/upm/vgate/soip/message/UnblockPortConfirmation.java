package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_UNBLOCK_PORT_CONFIRMATION.
 */
public class UnblockPortConfirmation extends SoipConfirmation {

    private int port;

    public void setPort(int port) {
        this.port = port;
    }
}
