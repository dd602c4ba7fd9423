package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): REMOTE_ALARM_INDICATION, whether a
 * port's remote side (SIM unit and IMS network) works.
 */
public class RemoteAlarmIndication extends SoipIndication {

    public enum RemoteStatus {
        /** The port works: SIM reachable and registered. */
        ONLINE,
        /** The port lost its SIM unit or network. */
        OFFLINE
    }

    private int port;
    private RemoteStatus remoteStatus;

    public void setPort(int port) {
        this.port = port;
    }

    public void setRemoteStatus(RemoteStatus remoteStatus) {
        this.remoteStatus = remoteStatus;
    }
}
