/*
 * String constants shared by the SIP code: feature-tag parameter names, content type and subtype
 * names, custom header names and a NOTIFY event type.
 */
package upm.virtualgateway.sip;

public class SipConstants {
    /**
     * Feature-tag names keep their leading plus sign as part of the constant, so they can be used
     * as parameter names as they stand.
     */
    public static final String SIP_INSTANCE_PARAM = "+sip.instance";
    public static final String ISCI_REF_PARAM = "+g.3gpp.icsi-ref";
    public static final String CSI_SMSIP_PARAM = "+g.3gpp.smsip";
    public static final String MID_CALL_PARAM = "+g.3gpp.mid-call";
    public static final String SRVCC_ALERTING_PARAM = "+g.3gpp.srvcc-alerting";
    public static final String PS2CS_SRVCC_ORIG_PRE_ALERTING = "+g.3gpp.ps2cs-srvcc-orig-pre-alerting";

    /**
     * Type and subtype are kept apart; SdpConverter compares only the subtype, so a body counts as
     * SDP when its subtype equals CONTENT_SUB_TYPE_SDP, whatever its type.
     */
    public final static String CONTENT_TYPE_APPLICATION = "application";
    public final static String CONTENT_TYPE_MULTIPART = "multipart";

    public final static String CONTENT_SUB_TYPE_VND_3GPP_USSD_XML = "vnd.3gpp.ussd+xml";
    public final static String CONTENT_SUB_TYPE_SDP = "sdp";
    public final static String CONTENT_SUB_TYPE_3GPP_IMS_XML = "3gpp-ims+xml";
    public final static String CONTENT_SUB_TYPE_MIXED = "mixed";
    public final static String CONTENT_SUB_TYPE_VND_3GPP_SMS = "vnd.3gpp.sms";

    public static final String X_UPM_GWSN_HEADER = "X-UPM-GWSN";
    public static final String X_UPM_PORT_HEADER = "X-UPM-Port";
    public static final String X_UPM_SIM_HEADER = "X-UPM-SIM";
    public static final String X_UPM_NUMBER_HEADER = "X-UPM-Number";
    public static final String X_UPM_DETECT_DEVICE = "X-UPM-Detect-Device";
    public static final String X_ATT_SERVICE = "X-ATT-Service";

    public static final String NOTIFY_EVENT_TYPE = "reg";
}
