package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_ALARM_CONFIRMATION.
 */
public class AlarmConfirmation extends SoipConfirmation {
}
