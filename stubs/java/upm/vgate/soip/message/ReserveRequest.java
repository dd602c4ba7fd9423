package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): RESERVE_REQUEST, binds a SIM to a
 * gateway port and brings the port up. Each getter is named after the Port setter it feeds
 * (getImsi for Port.setImsi, isRegisterImsApn for Port.setRegisterImsApn). The SIM unit address is
 * an IP address literal. Defaults follow Port: IMS APN "ims", both APNs registered, limit 0xFFFF
 * (unlimited); a null or empty IMEI means the default IMEI.
 */
public class ReserveRequest extends SoipRequest {

    private String simUnitIP;
    private int simUnitPort;
    private int simUnitCardId;
    private int simUnitCardPosition;
    private int simNumber;
    private int portType;
    private String imsi;
    private String lain;
    private String ownNumber;
    private String smsCenterNumber;
    private String imsApn = "ims";
    private boolean registerImsApn = true;
    private String mmsApn;
    private boolean registerMmsApn = true;
    private String imei;
    private String mmsUrl;
    private String mmsProxy;
    private int subId;
    private int limit = 0xFFFF;
    private int limit1A;
    private int count1A;
    private int limit1B;
    private int count1B;
    private int limit1C;
    private int count1C;
    private int maxSmsCount;
    private int maxCallsCount;
    private int maxUnsuccessfulCallsCount;
    private int maxIncomingCallsCount;
    private int maxCallDuration;
    private int maxCallDurationDelta;
    private int maxSumCallDuration;

    public String getSimUnitIP() {
        return simUnitIP;
    }

    public int getSimUnitPort() {
        return simUnitPort;
    }

    public int getSimUnitCardId() {
        return simUnitCardId;
    }

    public int getSimUnitCardPosition() {
        return simUnitCardPosition;
    }

    public int getSimNumber() {
        return simNumber;
    }

    public int getPortType() {
        return portType;
    }

    public String getImsi() {
        return imsi;
    }

    public String getLain() {
        return lain;
    }

    public String getOwnNumber() {
        return ownNumber;
    }

    public String getSmsCenterNumber() {
        return smsCenterNumber;
    }

    public String getImsApn() {
        return imsApn;
    }

    public boolean isRegisterImsApn() {
        return registerImsApn;
    }

    public String getMmsApn() {
        return mmsApn;
    }

    public boolean isRegisterMmsApn() {
        return registerMmsApn;
    }

    public String getImei() {
        return imei;
    }

    public String getMmsUrl() {
        return mmsUrl;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public int getSubId() {
        return subId;
    }


    public int getLimit() {
        return limit;
    }

    public int getLimit1A() {
        return limit1A;
    }

    public int getCount1A() {
        return count1A;
    }

    public int getLimit1B() {
        return limit1B;
    }

    public int getCount1B() {
        return count1B;
    }

    public int getLimit1C() {
        return limit1C;
    }

    public int getCount1C() {
        return count1C;
    }

    public int getMaxSmsCount() {
        return maxSmsCount;
    }

    public int getMaxCallsCount() {
        return maxCallsCount;
    }

    public int getMaxUnsuccessfulCallsCount() {
        return maxUnsuccessfulCallsCount;
    }

    public int getMaxIncomingCallsCount() {
        return maxIncomingCallsCount;
    }

    public int getMaxCallDuration() {
        return maxCallDuration;
    }

    public int getMaxCallDurationDelta() {
        return maxCallDurationDelta;
    }

    public int getMaxSumCallDuration() {
        return maxSumCallDuration;
    }
}
