package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): CALLS_REQUEST, asks for the gateway's
 * calls.
 */
public class CallsRequest extends SoipRequest {
}
