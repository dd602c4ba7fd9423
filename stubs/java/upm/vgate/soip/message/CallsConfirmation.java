package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): CALLS_CONFIRMATION.
 */
public class CallsConfirmation extends SoipConfirmation {
}
