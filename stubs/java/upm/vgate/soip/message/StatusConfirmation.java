package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): STATUS_CONFIRMATION.
 */
public class StatusConfirmation extends SoipConfirmation {
}
