/*
 * Holds the gateway's settings as a single Spring service bean. The settings are filled from
 * application properties through @Value placeholders when the bean is created. The text after a
 * colon in each placeholder is the default used when the property is absent. The properties
 * vgate.host, serial, version, strongswan.host and sumux.host have no default, so startup fails if
 * any of them is missing. Values are converted to int or boolean at injection, and the class
 * offers only getters, so other beans can read the settings but not change them.
 */
package upm.virtualgateway;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The bean is registered under the name configuration, and the Qualifier lets injection points
 * select it by that same name.
 */
@Service("configuration")
@Qualifier("configuration")
public class Configuration {

    final Logger logger = LogManager.getLogger(getClass().getName());

    // VGate connection params
    @Value("${vgate.host}")
    private String vGateHost;

    /**
     * The default 57342 applies only when vgate.port is absent; a non-numeric value fails the int
     * conversion at startup.
     */
    @Value("${vgate.port:57342}")
    private int vGatePort;

    @Value("${vgate.connectiontimeout:300}")
    private int vGateConnectionTimeout;

    // connection params - IGate
    @Value("${igate.port:57343}")
    private int iGatePort;

    // connection params - IGate
    @Value("${igate.mm7port:8887}")
    private int iGateMm7Port;

    // port count
    @Value("${port.count:64}")
    private int portCount;



    // serial number
    @Value("${serial}")
    private String serialNumber;

    /**
     * Like the host settings without a default, this value must be supplied by the properties or
     * the bean cannot be created.
     */
    @Value("${version}")
    private String version;

    // strongSwan
    @Value("${strongswan.host}")
    private String sswHost;

    // strongSwan port
    @Value("${strongswan.port:8421}")
    private int sswPort;

    // SUmux
    @Value("${sumux.host}")
    private String suMuxHost;

    // SUmux port
    @Value("${sumux.port:8421}")
    private int suMuxPort;

    // keepAlive interval
    @Value("${keepaliveinterval:30}")
    private int keepAliveInterval;

    // statusReport interval
    @Value("${statusinterval:60}")
    private int statusInterval;

    // MMS port
    @Value("${igate.mmsport:57445}")
    private int mmsPort;

    // MM7 server port
    @Value("${igate.mm7serverport:57444}")
    private int mm7ServerPort;

    // operator settings path
    @Value("${operator.settings:/etc/simberry/operator.d/}")
    private String operatorSettings;

    @Value("${sms.in.concatpartswaiting:300}")
    private int concatPartsWaitTime;

    /**
     * The property text is converted to boolean; when the property is unset the value is true.
     */
    @Value("${sms.in.addsmscinpdu:true}")
    private boolean addSmscInPdu;

    @Value("${sms.out.servicecenterwaiting:30}")
    private int scWaitTime;

    @Value("${igate.voipport:5070}")
    private int iGateVoipPort;

    /**
     * The empty default after the colon yields an empty string, never null, when pbx.host is
     * unset; the same holds for the override, prefix, network and vrm.host settings below.
     */
    @Value("${pbx.host:}")
    private String pbxHost;

    /**
     * Defaults to 5060, the standard SIP port.
     */
    @Value("${pbx.port:5060}")
    private int pbxPort;

    @Value("${detect_media_ip_host_override:}")
    private String detectMediaIpHostOverride;

    @Value("${incoming_call_prefix:}")
    private String incomingCallPrefix;

    @Value("${authorized_networks:}")
    private String authorizedNetworks;

    @Value("${vrm.host:}")
    private String vrmHost;

    @Value("${vrm.port:57350}")
    private int vrmPort;

    @Value("${vrm.statinterval:60}")
    private int vrmStatInterval;

    public Configuration() {
    }

    public String getvGateHost() {
        return vGateHost;
    }

    public int getvGatePort() {
        return vGatePort;
    }

    public int getiGatePort() {
        return iGatePort;
    }

    public int getvGateConnectionTimeout() {
        return vGateConnectionTimeout;
    }

    public int getPortCount() {
        return portCount;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getSswHost() {
        return sswHost;
    }

    public int getSswPort() {
        return sswPort;
    }

    public int getiGateMm7Port() {
        return iGateMm7Port;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public int getStatusInterval() {
        return statusInterval;
    }

    public int getMmsPort() {
        return mmsPort;
    }

    public int getMm7ServerPort() {
        return mm7ServerPort;
    }

    public String getOperatorSettings() {
        return operatorSettings;
    }

    public String getSuMuxHost() {
        return suMuxHost;
    }

    public int getSuMuxPort() {
        return suMuxPort;
    }

    public int getConcatPartsWaitTime() {
        return concatPartsWaitTime;
    }

    public boolean isAddSmscInPdu() {
        return addSmscInPdu;
    }

    public int getScWaitTime() {
        return scWaitTime;
    }

    public int getiGateVoipPort() {
        return iGateVoipPort;
    }

    /**
     * Returns an empty string rather than null when pbx.host is unset, so an unset host shows up
     * as isEmpty().
     */
    public String getPbxHost() {
        return pbxHost;
    }

    public int getPbxPort() {
        return pbxPort;
    }

    public String getDetectMediaIpHostOverride() {
        return detectMediaIpHostOverride;
    }

    public String getIncomingCallPrefix() {
        return incomingCallPrefix;
    }

    public String getAuthorizedNetworks() {
        return authorizedNetworks;
    }

    public String getVrmHost() {
        return vrmHost;
    }

    public int getVrmPort() {
        return vrmPort;
    }

    public int getVrmStatInterval() {
        return vrmStatInterval;
    }
}
