/*
 * Mutable per-call record for sending a call. It carries two call ids, a carrier message id, a
 * port, content bytes, an integer state, two cause codes, a mode, the SIP dialog and client
 * transaction, a dad string, a duration, USSD session flags and a start instant. It has no logic
 * beyond getters and setters and no synchronization, so callers that share one instance across
 * threads must order their own reads and writes.
 */
package upm.virtualgateway.gw;

import java.time.Instant;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;

public class SendCallProcessingContext {
    /**
     * Result codes, kept separate from the cause codes below; zero means OK and one means not OK.
     */
    public static final int RC_OK = 0;
    public static final int RC_NOK = 1;

    /**
     * Cause codes sit in three bands of values: 0 to 109, 301 to 305, and 1001 to 1117. The field
     * cause2 starts at 0, which is also the value of this constant, so a zero there cannot tell an
     * unset cause2 from this cause.
     */
    public static final int CAUSE_RADIO_MODULE_IS_OFFLINE = 0;
    public static final int CAUSE_NO_SERVICE_AVAILABLE = 21;
    public static final int CAUSE_NETWORK_RELEASE_NO_REASON_GIVEN = 25;
    public static final int CAUSE_RECEIVE_INCOMING_CALL = 27;
    public static final int CAUSE_CLIENT_END_CALL = 29;
    public static final int CAUSE_UIM_NOT_PRESENT = 34;
    public static final int CAUSE_ACCESS_ATTEMPT_ALREADY_IN_PROGRESS = 35;
    public static final int CAUSE_ACCESS_FAILURE_UNKNOWN_SOURCE = 36;
    public static final int CAUSE_CONCUR_SERVICE_NOT_SUPPORTED_BY_NETWORK = 38;
    public static final int CAUSE_NO_RESPONSE_RECEIVED_FROM_NETWORK = 39;
    public static final int CAUSE_GPS_CALL_ENDED_FOR_USER_CALL = 45;
    public static final int CAUSE_SMS_CALL_ENDED_FOR_USER_CALL = 46;
    public static final int CAUSE_DATA_CALL_ENDED_FOR_EMERGENCY_CALL = 47;
    public static final int CAUSE_REJECTED_DURING_REDIRECT_OR_HANDOFF = 48;
    public static final int CAUSE_LOW_LAYER_ENDED_CALL = 100;
    public static final int CAUSE_CALL_ORIGINATION_REQUEST_FAILED = 101;
    public static final int CAUSE_CLIENT_REJECTED_INCOMING_CALL = 102;
    public static final int CAUSE_CLIENT_REJECTED_SETUP_INDICATION = 103;
    public static final int CAUSE_NETWORK_END_CALL = 104;
    public static final int CAUSE_NO_FOUNDS_AVAILABLE = 105;
    /**
     * Not the same code as CAUSE_NO_SERVICE_AVAILABLE: that one is 21 and this one is 106, so
     * callers must compare by value, not by name.
     */
    public static final int CAUSE_NO_SERVICE_AVAILABLE_2 = 106;
    public static final int CAUSE_FULL_SERVICE_NOT_AVAILABLE = 108;
    public static final int CAUSE_MAXIMUM_PACKET_CALLS_EXCEEDED = 109;
    public static final int CAUSE_VIDEO_CONNECTION_LOST = 301;
    public static final int CAUSE_VIDEO_CALL_SETUP_FAILURE = 302;
    public static final int CAUSE_VIDEO_PROTOCOL_CLOSED_AFTER_SETUP = 303;
    public static final int CAUSE_VIDEO_PROTOCOL_SETUP_FAILURE = 304;
    public static final int CAUSE_INTERNAL_ERROR = 305;
    public static final int CAUSE_UNASSIGNED_OR_UNALLOCATED_NUMBER = 1001;
    public static final int CAUSE_NO_ROUTE_TO_DESTINATION = 1003;
    public static final int CAUSE_CHANNEL_UNACCEPTABLE = 1006;
    public static final int CAUSE_OPERATOR_DETERMINED_BARRING = 1008;
    public static final int CAUSE_NORMAL_CALL_CLEARING = 1016;
    public static final int CAUSE_USER_BUSY = 1017;
    public static final int CAUSE_NO_USER_RESPONDING = 1018;
    public static final int CAUSE_USER_ALERTING_NO_ANSWER = 1019;
    public static final int CAUSE_CALL_REJECTED = 1021;
    public static final int CAUSE_NUMBER_CHANGED = 1022;
    public static final int CAUSE_NON_SELECTED_USER_CLEARING = 1026;
    public static final int CAUSE_DESTINATION_OUT_OF_ORDER = 1027;
    public static final int CAUSE_INVALID_OR_INCOMPLETE_NUMBER = 1028;
    public static final int CAUSE_FACILITY_REJECTED = 1029;
    public static final int CAUSE_RESPONSE_TO_STATUS_ENQUIRE = 1030;
    public static final int CAUSE_NORMAL_UNSPECIFIED = 1031;
    public static final int CAUSE_NO_CIRCUIT_OR_CHANNEL_AVAILABLE = 1034;
    public static final int CAUSE_NETWORK_OUT_OF_ORDER = 1038;
    public static final int CAUSE_TEMPORARY_FAILURE = 1041;
    public static final int CAUSE_SWITCHING_EQUIPMENT_CONGESTION = 1042;
    public static final int CAUSE_ACCESS_INFORMATION_DISCARDED = 1043;
    public static final int CAUSE_REQUEST_CIRCUIT_OR_CHANNEL_NOT_AVAILABLE = 1044;
    public static final int CAUSE_RESOURCE_UNAVAILABLE_UNSPECIFIED = 1047;
    public static final int CAUSE_QUALITY_OF_SERVICE_UNAVAILABLE = 1049;
    public static final int CAUSE_REQUESTED_FACILITY_NOT_SUBSCRIBED = 1050;
    public static final int CAUSE_INCOMING_CALLS_BARRED_WITHIN_THE_CUG = 1055;
    public static final int CAUSE_BEARER_CAPABILITY_NOT_AUTHORIZED = 1057;
    public static final int CAUSE_BEARER_CAPABILITY_NOT_AVAILABLE = 1058;
    public static final int CAUSE_SERVICE_OR_OPTION_NOT_AVAILABLE = 1063;
    public static final int CAUSE_BEARER_SERVICE_NOT_IMPLEMENTED = 1065;
    public static final int CAUSE_ACM_MORE_OR_EQUALS_TO_ACM_MAX = 1068;
    public static final int CAUSE_REQUESTED_FACILITY_NOT_IMPLEMENTED = 1069;
    public static final int CAUSE_ONLY_RDI_BEARER_IS_AVAILABLE = 1070;
    public static final int CAUSE_SERVICE_OPTION_NOT_IMPLEMENTED = 1079;
    public static final int CAUSE_INVALID_TRANSACTION_IDENTIFIER_VALUE = 1081;
    public static final int CAUSE_USER_NOT_MEMBER_OF_CUG = 1087;
    public static final int CAUSE_INCOMPATIBLE_DESTINATION = 1088;
    public static final int CAUSE_INVALID_TRANSIT_NETWORK_SELECTION = 1091;
    public static final int CAUSE_SEMANTICALLY_INCORRECT_MESSAGE = 1095;
    public static final int CAUSE_INVALID_MANDATORY_INFORMATION = 1096;
    public static final int CAUSE_MESSAGE_NONEXISTENT_OR_NOT_IMPLEMENTED = 1097;
    public static final int CAUSE_MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE = 1098;
    public static final int CAUSE_IE_NONEXISTENT_OR_NOT_IMPLEMENTED = 1099;
    public static final int CAUSE_CONDITIONAL_IE_ERROR = 1100;
    public static final int CAUSE_MESSAGE_NOT_COMPATIBLE_WITH_STATE = 1101;
    public static final int CAUSE_RECOVERY_ON_TIMER_EXPIRY = 1102;
    public static final int CAUSE_PROTOCOL_ERROR_UNSPECIFIED = 1111;
    public static final int CAUSE_INTERWORKING_UNSPECIFIED = 1117;

    /**
     * The two call ids are independent ints with no link kept between them here; both start at 0
     * until set.
     */
    private int vGateCallId;
    private int iGateCallId;
    private int carrierMsgId;
    private int port;
    private int advanced;
    private byte[] content;
    /**
     * A plain int with no range check. SendCallProcessingState has getValue and valueOf for
     * turning an enum constant into an int and back.
     */
    private int state;
    /**
     * A context that never has setCause called reports normal call clearing, not zero.
     */
    private int cause = CAUSE_NORMAL_CALL_CLEARING;
    private int cause2;
    private int mode;
    /**
     * Both SIP handles stay null until they are set, so any reader must handle null.
     */
    private Dialog sipDialog;
    private ClientTransaction sipClientTransaction;
    private String dad;
    private int duration = 0;
    /**
     * Both USSD flags start false and change only through their setters.
     */
    private boolean hasMoreUssdMenuItems = false;
    private boolean keepUssdSessionActive = false;
    /**
     * Stays null until setCallStarted is called; the class never sets it and never reads the
     * clock.
     */
    private Instant callStarted;

    public int getvGateCallId() {
        return vGateCallId;
    }

    public void setvGateCallId(int vGateCallId) {
        this.vGateCallId = vGateCallId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getAdvanced() {
        return advanced;
    }

    /**
     * Stores the value in the field advanced; the parameter name differs from the field name, but
     * nothing else happens.
     */
    public void setAdvanced(int advance) {
        this.advanced = advance;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Keeps the caller's array reference and makes no copy, so later changes to that array show
     * through getContent.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getiGateCallId() {
        return iGateCallId;
    }

    public void setiGateCallId(int iGateCallId) {
        this.iGateCallId = iGateCallId;
    }

    public int getCarrierMsgId() {
        return carrierMsgId;
    }

    public void setCarrierMsgId(int carrierMsgId) {
        this.carrierMsgId = carrierMsgId;
    }

    public int getCause() {
        return cause;
    }

    public void setCause(int cause) {
        this.cause = cause;
    }

    public int getCause2() {
        return cause2;
    }

    public void setCause2(int cause2) {
        this.cause2 = cause2;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Dialog getSipDialog() {
        return sipDialog;
    }

    public void setSipDialog(Dialog sipDialog) {
        this.sipDialog = sipDialog;
    }

    public String getDad() {
        return dad;
    }

    public void setDad(String dad) {
        this.dad = dad;
    }

    /**
     * Returns the stored duration, which starts at 0. No unit is set or checked here.
     */
    public int getDuration() { return duration; }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The getter for hasMoreUssdMenuItems drops the usual "is" prefix, unlike
     * isKeepUssdSessionActive below.
     */
    public boolean hasMoreUssdMenuItems() {
        return hasMoreUssdMenuItems;
    }

    public void setHasMoreUssdMenuItems(boolean hasMoreUssdMenuItems) {
        this.hasMoreUssdMenuItems = hasMoreUssdMenuItems;
    }

    public boolean isKeepUssdSessionActive() {
        return keepUssdSessionActive;
    }

    public void setKeepUssdSessionActive(boolean keepUssdSessionActive) {
        this.keepUssdSessionActive = keepUssdSessionActive;
    }

    /**
     * Returns whatever transaction was last set, or null if none was set.
     */
    public ClientTransaction getSipClientTransaction() {
        return sipClientTransaction;
    }

    public void setSipClientTransaction(ClientTransaction sipClientTransaction) {
        this.sipClientTransaction = sipClientTransaction;
    }

    public Instant getCallStarted() {
        return callStarted;
    }

    public void setCallStarted(Instant callStarted) {
        this.callStarted = callStarted;
    }
}
