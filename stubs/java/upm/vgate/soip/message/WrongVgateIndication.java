package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): WRONG_VGATE_INDICATION, sent to a peer
 * that connects from an address other than vGate's before the gateway closes the connection.
 */
public class WrongVgateIndication extends SoipIndication {
}
