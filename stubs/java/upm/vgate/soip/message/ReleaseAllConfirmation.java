package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RELEASE_ALL_CONFIRMATION.
 */
public class ReleaseAllConfirmation extends SoipConfirmation {
}
