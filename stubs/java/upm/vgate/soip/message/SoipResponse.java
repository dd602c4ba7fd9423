package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): base of vGate's answer to an indication,
 * on the link the gateway opens (vgate.port).
 */
public abstract class SoipResponse extends SoipMessage {
}
