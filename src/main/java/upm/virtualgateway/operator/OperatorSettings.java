/*
 * Mutable holder for one operator's settings, filled field by field by OperatorConfiguration from
 * one .cfg file and one name from its lain list. The default constants are kept as strings because
 * they are passed as Properties defaults and parsed afterwards, so "1" becomes 1 and "true"
 * becomes true. The getters return whatever was set, with null for string settings that the file
 * lacked.
 */
package upm.virtualgateway.operator;

public class OperatorSettings {
    /**
     * Value OperatorConfiguration stores as the impu type when a file has no impu_type key.
     */
    public static final String IMPU_TYPE_IMSI = "imsi";
    /**
     * Other named value for the impu type.
     */
    public static final String IMPU_TYPE_MSISDN = "msisdn";
    /**
     * Shared default for both numberOfCallsOnPort and numberOfInCallsOnPort.
     */
    public static final String NUMBER_OF_CALLS_ON_PORT_DEFAULT = "1";
    public static final String USE_NETWORK_INFORMATION_HEADERS_DEFAULT = "true";
    /**
     * Used when a file has no user_agent key.
     */
    public static final String USER_AGENT_DEFAULT = "Samsung IMS 6.0 TJ1";
    public static final String SKIP_UNSECURE_REGISTER_DEFAULT = "false";
    /**
     * Holds a single name from the comma-separated lain property, not the whole list.
     */
    private String lain;
    /**
     * OperatorConfiguration.init does not set this field, so the objects it builds keep null here.
     */
    private String epdg;
    private String entitlementUrl;
    private String entitlementType;
    private String entitlementVariation;
    private String mmsApn;
    private String imsApn;
    private String impuType;
    private String msisdnPrefix;
    /**
     * Parsed from text; defaults to 1 when the key is missing.
     */
    private int numberOfCallsOnPort;
    private int numberOfInCallsOnPort;
    /**
     * Defaults to true when the key is missing.
     */
    private boolean useNetworkInformationHeaders;
    private String userAgent;
    /**
     * Defaults to false when the key is missing.
     */
    private boolean skipUnsecureRegister;

    public String getLain() {
        return lain;
    }

    public void setLain(String lain) {
        this.lain = lain;
    }

    public String getEpdg() {
        return epdg;
    }

    public void setEpdg(String epdg) {
        this.epdg = epdg;
    }

    public String getEntitlementUrl() {
        return entitlementUrl;
    }

    public void setEntitlementUrl(String entitlement) {
        this.entitlementUrl = entitlement;
    }

    public String getEntitlementType() {
        return entitlementType;
    }

    public void setEntitlementType(String entitlementType) {
        this.entitlementType = entitlementType;
    }

    public String getEntitlementVariation() {
        return entitlementVariation;
    }

    public void setEntitlementVariation(String entitlementVariation) {
        this.entitlementVariation = entitlementVariation;
    }

    public String getMsisdnPrefix() {
        return msisdnPrefix;
    }

    public void setMsisdnPrefix(String msisdnPrefix) {
        this.msisdnPrefix = msisdnPrefix;
    }

    public String getMmsApn() {
        return mmsApn;
    }

    public void setMmsApn(String mmsApn) {
        this.mmsApn = mmsApn;
    }

    public String getImsApn() {
        return imsApn;
    }

    public void setImsApn(String imsApn) {
        this.imsApn = imsApn;
    }

    public int getNumberOfCallsOnPort() {
        return numberOfCallsOnPort;
    }

    public void setNumberOfCallsOnPort(int numberOfCallsOnPort) {
        this.numberOfCallsOnPort = numberOfCallsOnPort;
    }

    public int getNumberOfInCallsOnPort() {
        return numberOfInCallsOnPort;
    }

    public void setNumberOfInCallsOnPort(int numberOfInCallsOnPort) {
        this.numberOfInCallsOnPort = numberOfInCallsOnPort;
    }

    public boolean isUseNetworkInformationHeaders() {
        return useNetworkInformationHeaders;
    }

    public void setUseNetworkInformationHeaders(boolean useNetworkInformationHeaders) {
        this.useNetworkInformationHeaders = useNetworkInformationHeaders;
    }

    @Override
    public String toString() {
        // Used in OperatorConfiguration's debug log. It prints every field, with null strings
        // shown as 'null'.
        return "OperatorSettings{" +
                "lain='" + lain + '\'' +
                ", epdg='" + epdg + '\'' +
                ", entitlementUrl='" + entitlementUrl + '\'' +
                ", entitlementType='" + entitlementType + '\'' +
                ", entitlementVariation='" + entitlementVariation + '\'' +
                ", mmsApn='" + mmsApn + '\'' +
                ", imsApn='" + imsApn + '\'' +
                ", impuType='" + impuType + '\'' +
                ", msisdnPrefix='" + msisdnPrefix + '\'' +
                ", numberOfCallsOnPort=" + numberOfCallsOnPort +
                ", numberOfInCallsOnPort=" + numberOfInCallsOnPort +
                ", useNetworkInformationHeaders=" + useNetworkInformationHeaders +
                ", userAgent='" + userAgent + '\'' +
                ", skipUnsecureRegister='" + skipUnsecureRegister + '\'' +
                '}';
    }

    public String getImpuType() {
        return impuType;
    }

    public void setImpuType(String impuType) {
        this.impuType = impuType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgentPrefix) {
        this.userAgent = userAgentPrefix;
    }

    public boolean isSkipUnsecureRegister() {
        return skipUnsecureRegister;
    }

    public void setSkipUnsecureRegister(boolean skipUnsecureRegister) {
        this.skipUnsecureRegister = skipUnsecureRegister;
    }
}
