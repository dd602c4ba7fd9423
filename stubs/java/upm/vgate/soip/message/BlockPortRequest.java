package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_BLOCK_PORT_REQUEST, blocks one port.
 */
public class BlockPortRequest extends SoipRequest {
}
