package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): base of a request that vGate sends to
 * the gateway on the link vGate opens (igate.port). Every request names a port; the requests for
 * the whole gateway (STATUS, RELEASE_ALL, RESTART_ALL, GW_ALARM, CALLS) leave it 0.
 */
public abstract class SoipRequest extends SoipMessage {

    private int port;

    public int getPort() {
        return port;
    }
}
