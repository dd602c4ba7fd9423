package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_STATISTIC_REQUEST, asks for one
 * port's call statistics.
 */
public class StatisticRequest extends SoipRequest {
}
