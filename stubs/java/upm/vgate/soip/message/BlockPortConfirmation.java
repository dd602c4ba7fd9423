package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_BLOCK_PORT_CONFIRMATION.
 */
public class BlockPortConfirmation extends SoipConfirmation {

    private int port;

    public void setPort(int port) {
        this.port = port;
    }
}
