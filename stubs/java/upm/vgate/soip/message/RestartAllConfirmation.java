package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RESTART_ALL_CONFIRMATION.
 */
public class RestartAllConfirmation extends SoipConfirmation {
}
