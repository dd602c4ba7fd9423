package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_UNBLOCK_PORT_REQUEST, unblocks one
 * port.
 */
public class UnblockPortRequest extends SoipRequest {
}
