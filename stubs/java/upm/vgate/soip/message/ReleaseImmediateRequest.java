package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RELEASE_IMMEDIATE_REQUEST, releases one
 * port at once.
 */
public class ReleaseImmediateRequest extends SoipRequest {
}
