package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_ALARM_REQUEST, asks for the gateway's
 * alarms.
 */
public class AlarmRequest extends SoipRequest {
}
