package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RELEASE_REQUEST, releases the SIM of one
 * port.
 */
public class ReleaseRequest extends SoipRequest {
}
