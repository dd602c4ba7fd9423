package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): CANCEL_CALL_CONFIRMATION.
 */
public class CancelCallConfirmation extends SoipConfirmation {
}
