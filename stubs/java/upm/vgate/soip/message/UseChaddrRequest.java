package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_USE_CHADDR_REQUEST, for one port.
 */
public class UseChaddrRequest extends SoipRequest {
}
