package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RELEASE_ALL_REQUEST, releases every
 * port.
 */
public class ReleaseAllRequest extends SoipRequest {
}
