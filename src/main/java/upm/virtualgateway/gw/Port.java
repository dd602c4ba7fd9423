package upm.virtualgateway.gw;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

import upm.virtualgateway.ims.ImsSipClient;
import upm.virtualgateway.ims.ImsSipStatus;
import upm.virtualgateway.vgate.VGatePortStatus;

/**
 * Runtime state of one gateway port: SIM binding, APN and channel settings, usage counters and
 * limits. Only the counter increments and decreaseRemainingLimit are synchronized; every other
 * getter and setter is an unguarded field access.
 */
public class Port {

    // port data
    private int portId;
    private InetAddress simUnitIP;
    private int simUnitPort;
    private int simUnitCardId;              // SIMcard Unit - card ID
    private int simUnitCardPosition;        // SIMcard Unit - card position
    private int simNumber;                  // SIMcard number

    private int portType;                       // port type
    private String imsi;                        // customer identity - IMSI
    private String lain;                        // Location Area Identity LAIN

    private int lainLen;                        // LAIN len
    /**
     * Defaults to "ims", while mmsApn has no default and stays null until set.
     */
    private String imsApn = "ims";              // IMS APN name
    private String mmsApn;                      // MMS APN name
    /**
     * Starts at DEFAULT_IMEI, and setDefaultImei puts it back after a configured value was set.
     */
    private String imei = DEFAULT_IMEI;         // port IMEI from config file or default value
    private String ownNumber;                   // port ownNumber

    private String mmsUrl;                      // port MMS URL
    private String mmsProxy;                    // port MMS proxy

    /**
     * Units granted to the port, where LIMIT_UNLIMITED marks no limit. setLimit also refills
     * remainingLimit.
     */
    private int limit;

    private String imsOwnIp;                    // IP address assigned to the channel (IPv4)
    private String imsOwnIp6;                   // IP address assigned to the channel (IPv6)
    private List<String> imsPcscfIps;           // IP address of PCSCFs
    private String smsCenterNumber;             // port SMSC number

    /**
     * Both flags start true and change only through their setters.
     */
    private boolean registerMmsApn = true;            //port registration flag - only MMS APN or all APNs
    private boolean registerImsApn = true;            //port registration flag - all or no APNs to be registered

    private int subId;                          // Subscription ID
    private int totalChannels;                  // Total channels

    private int maxSmsCount;                    // Max count of the SMS from the Port per Period
    /**
     * This counter and the calls, unsuccessful-calls and incoming-calls counters rise only through
     * the synchronized increase methods. This class has no setter or reset for any of them.
     */
    private int smsCount;                       // current count of the SMS from the Port

    private int maxCallsCount;                  // Max count of the calls from the Port per Period
    private int callsCount;                     // current count of the calls from the Port

    private int maxUnsuccessfulCallsCount;      // Max count of the unsuccessful calls from the Port per Period
    private int unsuccessfulCallsCount;         // current count of the unsuccessful calls from the Port

    private int maxIncomingCallsCount;          // Max count of the incoming calls from the Port per Period
    private int incomingCallsCount;             // current count of the incoming calls from the Port

    private int maxCallDuration;                // Max count of the call duration from the Port per Period
    private int maxCallDurationDelta;           // min Max call duration in seconds
    private int callDuration;                   // current duration of the current call

    private int maxSumCallDuration;             // Max count of the sum call duration from the Port per Period
    private int sumCallDuration;                // current sum call duration

    private int limit1A;                        // limit override
    private int count1A;                        // current count of limit 1A
    private int limit1B;
    private int count1B;
    private int limit1C;
    private int count1C;

    private int chargeUnitFirst;                // # units that are first streamed with
    private int chargeUnitGenerate;             // # units that are currently streamed with

    private int firstUnit;                      //  #initial unit count
    private int freeSeconds;                    // # unit initial free seconds

    private int remainingLimit;
    /**
     * Once set, it stays true for the life of this object, because no method here clears it.
     */
    private boolean limitAlarmSent = false;

    /**
     * Stays 0 until a SUmux session id is set.
     */
    private int sumuxSessionId = 0;             //session id of the GW wide port sessionID on the SUmux

    /**
     * decreaseRemainingLimit does not treat this value specially. It is withdrawn from like any
     * balance of 65535.
     */
    public static final int LIMIT_UNLIMITED = 0xFFFF;

    private static final String DEFAULT_IMEI = "123456789012347";

    /**
     * Get port limit
     * @return limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Set port limit
     * @param limit number of units, 0xFFFF unlimited
     */
    public synchronized void setLimit(int limit) {
        // Also resets the remaining balance, discarding units already withdrawn. Example: limit
        // 100 with 30 withdrawn leaves remaining 70, and setLimit(100) brings remaining back to
        // 100.
        this.limit = limit;
        this.remainingLimit = limit;
    }

    /**
     * Get unit limit of current sim.
     * @return remainingLimit
     */
    public int getRemainingLimit() {
        return remainingLimit;
    }

    /**
     * try to withdraw units from port limit and return withdrawal success
     * @param units number of units
     * @return if there are enough units on port limit
     */
    public synchronized boolean decreaseRemainingLimit(int units) {
        // All or nothing: nothing is withdrawn when the balance is short. Example: with remaining
        // 70, units 80 returns false and remaining stays 70, while units 70 returns true and
        // leaves 0. Being synchronized, two callers cannot both pass this check against the same
        // balance.
        if (this.remainingLimit >= units) {
            this.remainingLimit -= units;
            return true;
        } else {
            return false;
        }
    }

    // channels statuses
    private ChannelStatus imsChannelStatus;
    private ChannelStatus mmsChannelStatus;
    private VGatePortStatus vGatePortStatus;
    private ImsSipStatus imsSipStatus;

    // IMS SIP client
    private ImsSipClient imsSipClient;

    /**
     * Constructor
     * @param portId port identifier
     */
    public Port(int portId) {

        this.portId = portId;
        // A new port has IMS and MMS channels INITIAL, is not assigned on VGate and has SIP status
        // INITIAL. The status getters therefore return non-null values until a setter is given
        // null.
        this.imsChannelStatus = ChannelStatus.INITIAL;
        this.mmsChannelStatus = ChannelStatus.INITIAL;
        this.vGatePortStatus = VGatePortStatus.NOT_ASSIGNED;
        this.imsSipStatus = ImsSipStatus.INITIAL;
        // Starts as an empty list, so callers can add P-CSCF addresses without a null check.
        this.imsPcscfIps = new LinkedList<String>();
    }

    public int getPortId() {
        return portId;
    }

    public InetAddress getSimUnitIP() {
        return simUnitIP;
    }

    public void setSimUnitIP(InetAddress simUnitIP) {
        this.simUnitIP = simUnitIP;
    }

    public int getSimUnitPort() {
        return simUnitPort;
    }

    public void setSimUnitPort(int simUnitPort) {
        this.simUnitPort = simUnitPort;
    }

    public int getSimUnitCardId() {
        return simUnitCardId;
    }

    public void setSimUnitCardId(int simUnitCardId) { this.simUnitCardId = simUnitCardId; }

    public int getSimUnitCardPosition() {
        return simUnitCardPosition;
    }

    public void setSimUnitCardPosition(int simUnitCardPosition) { this.simUnitCardPosition = simUnitCardPosition; }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getLain() {
        return lain;
    }

    public void setLain(String lain) {
        this.lain = lain;
    }

    public int getLainLen() {
        return lainLen;
    }

    public void setLainLen(int lainLen) {
        this.lainLen = lainLen;
    }

    public String getImsApn() {
        return imsApn;
    }

    public void setImsApn(String imsApn) {
        this.imsApn = imsApn;
    }

    public String getMmsApn() {
        return mmsApn;
    }

    public void setMmsApn(String mmsApn) {
        this.mmsApn = mmsApn;
    }

    public ChannelStatus getImsChannelStatus() {
        return imsChannelStatus;
    }

    public void setImsChannelStatus(ChannelStatus imsChannelStatus) {
        this.imsChannelStatus = imsChannelStatus;
    }

    public ChannelStatus getMmsChannelStatus() {
        return mmsChannelStatus;
    }

    public void setMmsChannelStatus(ChannelStatus mmsChannelStatus) {
        this.mmsChannelStatus = mmsChannelStatus;
    }

    public int getSimNumber() { return simNumber; }

    public void setSimNumber(int simNumber) { this.simNumber = simNumber; }

    public String getImei() { return imei; }

    public void setImei(String imei) { this.imei = imei; }

    /**
     * Drops a per-port IMEI back to the default value.
     */
    public void setDefaultImei() { this.imei = DEFAULT_IMEI; }

    public int getPortType() { return portType; }

    public void setPortType(int portType) { this.portType = portType; }

    public int getCount() {
        return 0;
    }

    public String getOwnNumber() {
        return ownNumber;
    }

    public void setOwnNumber(String ownNumber) {
        this.ownNumber = ownNumber;
    }

    public String getMmsUrl() {
        return mmsUrl;
    }

    public void setMmsUrl(String mmsUrl) {
        this.mmsUrl = mmsUrl;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public void setMmsProxy(String mmsProxy) {
        this.mmsProxy = mmsProxy;
    }

    public VGatePortStatus getvGatePortStatus() {
        return vGatePortStatus;
    }

    public void setvGatePortStatus(VGatePortStatus vGatePortStatus) {
        this.vGatePortStatus = vGatePortStatus;
    }

    public String getImsOwnIp() {
        return imsOwnIp;
    }

    public void setImsOwnIp(String imsOwnIp) {
        this.imsOwnIp = imsOwnIp;
    }

    public String getImsOwnIp6() {
        return imsOwnIp6;
    }

    public void setImsOwnIp6(String imsOwnIp6) {
        this.imsOwnIp6 = imsOwnIp6;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this port.
     */
    public List<String> getImsPcscfIps() {
        return imsPcscfIps;
    }

    /**
     * Keeps the given list reference as is. Passing null here makes getImsPcscfIps return null.
     */
    public void setImsPcscfIps(List<String> imsPcscfIp) {
        this.imsPcscfIps = imsPcscfIp;
    }

    public ImsSipStatus getImsSipStatus() {
        return imsSipStatus;
    }

    public void setImsSipStatus(ImsSipStatus imsSipStatus) {
        this.imsSipStatus = imsSipStatus;
    }

    public String getSmsCenterNumber() {
        return smsCenterNumber;
    }

    public void setSmsCenterNumber(String smsCenterNumber) {
        this.smsCenterNumber = smsCenterNumber;
    }

    public boolean isRegisterMmsApn() {
        return registerMmsApn;
    }

    public void setRegisterMmsApn(boolean registerMmsApn) {
        this.registerMmsApn = registerMmsApn;
    }

    public boolean isRegisterImsApn() {
        return registerImsApn;
    }

    public void setRegisterImsApn(boolean registerImsApn) { this.registerImsApn = registerImsApn; }

    public int getMaxSmsCount() {
        return maxSmsCount;
    }

    public void setMaxSmsCount(int maxSmsCount) {
        this.maxSmsCount = maxSmsCount;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public int getMaxCallsCount() {
        return maxCallsCount;
    }

    public void setMaxCallsCount(int maxCallsCount) {
        this.maxCallsCount = maxCallsCount;
    }

    public int getCallsCount() {
        return callsCount;
    }

    public int getMaxUnsuccessfulCallsCount() {
        return maxUnsuccessfulCallsCount;
    }

    public void setMaxUnsuccessfulCallsCount(int maxUnsuccessfulCallsCount) {
        this.maxUnsuccessfulCallsCount = maxUnsuccessfulCallsCount;
    }

    public int getUnsuccessfulCallsCount() {
        return unsuccessfulCallsCount;
    }

    public int getMaxIncomingCallsCount() {
        return maxIncomingCallsCount;
    }

    public void setMaxIncomingCallsCount(int maxIncomingCallsCount) {
        this.maxIncomingCallsCount = maxIncomingCallsCount;
    }

    public int getIncomingCallsCount() {
        return incomingCallsCount;
    }

    public int getMaxCallDuration() {
        return maxCallDuration;
    }

    public void setMaxCallDuration(int maxCallDuration) {
        this.maxCallDuration = maxCallDuration;
    }

    public int getMaxCallDurationDelta() {
        return maxCallDurationDelta;
    }

    public void setMaxCallDurationDelta(int maxCallDurationDelta) { this.maxCallDurationDelta = maxCallDurationDelta; }

    public int getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public int getMaxSumCallDuration() {
        return maxSumCallDuration;
    }

    public void setMaxSumCallDuration(int maxSumCallDuration) {
        this.maxSumCallDuration = maxSumCallDuration;
    }

    public int getSumCallDuration() {
        return sumCallDuration;
    }

    public void setSumCallDuration(int sumCallDuration) {
        this.sumCallDuration = sumCallDuration;
    }

    /**
     * Adds the same amount to both the current call duration and the running sum. Example:
     * callDuration 10 and sumCallDuration 50 with argument 2 become 12 and 52.
     */
    public void incrementCallDuration(int activeCallCount){
        this.sumCallDuration += activeCallCount;
        this.callDuration += activeCallCount;
    }

    public int getChargeUnitFirst() {
        return chargeUnitFirst;
    }

    public void setChargeUnitFirst(int chargeUnitFirst) {
        this.chargeUnitFirst = chargeUnitFirst;
    }

    public int getChargeUnitGenerate() {
        return chargeUnitGenerate;
    }

    public void setChargeUnitGenerate(int chargeUnitGenerate) {
        this.chargeUnitGenerate = chargeUnitGenerate;
    }

    /**
     * Synchronized so concurrent senders do not lose increments. The three methods below follow
     * the same rule.
     */
    public synchronized void increaseSmsCount() {
        this.smsCount++;
    }

    public synchronized void increaseCallsCount() {
        this.callsCount++;
    }

    public synchronized void increaseUnsuccessfulCallsCount() {
        this.unsuccessfulCallsCount++;
    }

    public synchronized void increaseIncomingCallsCount() {
        this.incomingCallsCount++;
    }

    public int getFirstUnit() {
        return firstUnit;
    }

    public void setFirstUnit(int firstUnit) {
        this.firstUnit = firstUnit;
    }

    public int getFreeSeconds() {
        return freeSeconds;
    }

    public void setFreeSeconds(int freeSeconds) {
        this.freeSeconds = freeSeconds;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public int getTotalChannels() {
        return totalChannels;
    }

    public void setTotalChannels(int totalChannels) {
        this.totalChannels = totalChannels;
    }

    /**
     * A port without a SIP client reports 0 active channels; otherwise the result is the client's
     * current call count.
     */
    public int getActiveChannels(){
        return (imsSipClient == null)?0:imsSipClient.getCallsCount();
    }

    public ImsSipClient getImsSipClient() {
        return imsSipClient;
    }

    /**
     * Replacing or clearing the client changes the result of getActiveChannels at once.
     */
    public void setImsSipClient(ImsSipClient imsSipClient) {
        this.imsSipClient = imsSipClient;
    }

    public int getLimit1A() {
        return limit1A;
    }

    public void setLimit1A(int limit1a) {
        this.limit1A = limit1a;
    }

    public int getCount1A() {
        return count1A;
    }

    public void setCount1A(int count1a) {
        this.count1A = count1a;
    }

    public int getLimit1B() {
        return limit1B;
    }

    public void setLimit1B(int limit1b) {
        this.limit1B = limit1b;
    }

    public int getCount1B() {
        return count1B;
    }

    public void setCount1B(int count1b) {
        this.count1B = count1b;
    }

    public int getLimit1C() {
        return limit1C;
    }

    public void setLimit1C(int limit1c) {
        this.limit1C = limit1c;
    }

    public int getCount1C() {
        return count1C;
    }

    public void setCount1C(int count1c) {
        this.count1C = count1c;
    }

    public boolean isLimitAlarmSent() {
        return limitAlarmSent;
    }

    public void setLimitAlarmSent() {
        this.limitAlarmSent = true;
    }

    public int getSumuxSessionId() { return  sumuxSessionId; }

    public void setSumuxSessionId(int sumuxSessionId) { this.sumuxSessionId = sumuxSessionId; }

    @Override
    public String toString() {
        // Output includes the IMSI and own number, so anything that logs a Port logs both.
        return "(Port Id: " + portId + ", IMSI: " + imsi + ", Phone number: " + ownNumber + ")";
    }
}
