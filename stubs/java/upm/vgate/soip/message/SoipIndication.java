package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): base of a message the gateway sends of
 * its own accord, on the link the gateway opens (vgate.port); MMS receive indications go on the
 * request link.
 */
public abstract class SoipIndication extends SoipMessage {
}
