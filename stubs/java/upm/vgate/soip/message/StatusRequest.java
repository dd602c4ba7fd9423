package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): STATUS_REQUEST, asks for the gateway's
 * status.
 */
public class StatusRequest extends SoipRequest {
}
