package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): GW_SET_IMEI_REQUEST, sets the IMEI of
 * one port; an empty or null IMEI restores the default.
 */
public class SetImeiRequest extends SoipRequest {

    private String imei;

    public String getImei() {
        return imei;
    }
}
