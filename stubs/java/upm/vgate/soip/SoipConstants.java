package upm.vgate.soip;

import java.util.HashMap;
import java.util.Map;

import upm.vgate.soip.message.*;

/**
 * Stand-in replacement for the SOIP library (vGate link): the message types of the stand-in's own
 * wire format. A request is 0x01nn, its confirmation 0x02nn (same nn), an indication 0x03nn.
 * Each type names the class that carries it, so a message knows its own type and the parser knows
 * which class to build.
 */
public final class SoipConstants {

    private SoipConstants() {
    }

    public enum MessageType {
        RESERVE_REQUEST(0x0101, ReserveRequest.class),
        RELEASE_REQUEST(0x0102, ReleaseRequest.class),
        STATUS_REQUEST(0x0103, StatusRequest.class),
        RELEASE_ALL_REQUEST(0x0104, ReleaseAllRequest.class),
        RESTART_ALL_REQUEST(0x0105, RestartAllRequest.class),
        GW_SET_IMEI_REQUEST(0x0106, SetImeiRequest.class),
        GW_BLOCK_PORT_REQUEST(0x0107, BlockPortRequest.class),
        GW_UNBLOCK_PORT_REQUEST(0x0108, UnblockPortRequest.class),
        RELEASE_IMMEDIATE_REQUEST(0x0109, ReleaseImmediateRequest.class),
        GW_STATISTIC_REQUEST(0x010A, StatisticRequest.class),
        GW_ALARM_REQUEST(0x010B, AlarmRequest.class),
        CALLS_REQUEST(0x010C, CallsRequest.class),
        SEND_CALL_REQUEST(0x010D, SendCallRequest.class),
        CANCEL_CALL_REQUEST(0x010E, CancelCallRequest.class),
        GW_USE_CHADDR_REQUEST(0x010F, UseChaddrRequest.class),

        RESERVE_CONFIRMATION(0x0201, ReserveConfirmation.class),
        RELEASE_CONFIRMATION(0x0202, ReleaseConfirmation.class),
        STATUS_CONFIRMATION(0x0203, StatusConfirmation.class),
        RELEASE_ALL_CONFIRMATION(0x0204, ReleaseAllConfirmation.class),
        RESTART_ALL_CONFIRMATION(0x0205, RestartAllConfirmation.class),
        GW_SET_IMEI_CONFIRMATION(0x0206, SetImeiConfirmation.class),
        GW_BLOCK_PORT_CONFIRMATION(0x0207, BlockPortConfirmation.class),
        GW_UNBLOCK_PORT_CONFIRMATION(0x0208, UnblockPortConfirmation.class),
        RELEASE_IMMEDIATE_CONFIRMATION(0x0209, ReleaseImmediateConfirmation.class),
        GW_STATISTIC_CONFIRMATION(0x020A, StatisticConfirmation.class),
        GW_ALARM_CONFIRMATION(0x020B, AlarmConfirmation.class),
        CALLS_CONFIRMATION(0x020C, CallsConfirmation.class),
        SEND_CALL_CONFIRMATION(0x020D, SendCallConfirmation.class),
        CANCEL_CALL_CONFIRMATION(0x020E, CancelCallConfirmation.class),
        GW_USE_CHADDR_CONFIRMATION(0x020F, UseChaddrConfirmation.class),
        SEND_MMS_CONFIRMATION(0x0210, SendMmsConfirmation.class),

        REMOTE_ALARM_INDICATION(0x0301, RemoteAlarmIndication.class),
        SIM_BROKEN_INDICATION(0x0302, SimBrokenIndication.class),
        DATA_AVAILABLE_INDICATION(0x0303, DataAvailableIndication.class),
        QUALITY_INDICATION(0x0304, QualityIndication.class),
        DATA_QUALITY_INDICATION(0x0305, DataQualityIndication.class),
        SMS_MESSAGE_INDICATION(0x0306, SmsMessageIndication.class),
        MMS_RCV_MSG_INDICATION(0x0307, MmsMessageIndication.class),
        END_SEND_CALL_INDICATION(0x0308, EndSendCallIndication.class),
        SIM_MAX_CALLS_INDICATION(0x0309, SimMaxCallsIndication.class),
        LIMIT_ALARM_INDICATION(0x030A, LimitAlarmIndication.class),
        SIM_MAX_UNSUCCESSFUL_CALLS_INDICATION(0x030B, SimMaxUnsuccessfulCallsIndication.class),
        SIM_MAX_SMS_INDICATION(0x030C, SimMaxSmsIndication.class),
        MAX_INCOMMING_INDICATION(0x030D, MaxIncommingIndication.class),
        WRONG_VGATE_INDICATION(0x030E, WrongVgateIndication.class);

        private static final Map<Integer, MessageType> BY_VALUE = new HashMap<>();
        private static final Map<Class<?>, MessageType> BY_CLASS = new HashMap<>();

        static {
            for (MessageType type : values()) {
                BY_VALUE.put(type.value, type);
                BY_CLASS.put(type.messageClass, type);
            }
        }

        private final int value;
        private final Class<? extends SoipMessage> messageClass;

        MessageType(int value, Class<? extends SoipMessage> messageClass) {
            this.value = value;
            this.messageClass = messageClass;
        }

        public int getValue() {
            return value;
        }

        public Class<? extends SoipMessage> getMessageClass() {
            return messageClass;
        }

        /**
         * Looks a type up by its wire value; null when the value is unknown.
         */
        public static MessageType valueOf(int value) {
            return BY_VALUE.get(value);
        }

        /**
         * The type of a message class; IllegalArgumentException for a class without a type.
         */
        public static MessageType of(Class<?> messageClass) {
            MessageType type = BY_CLASS.get(messageClass);
            if (type == null) {
                throw new IllegalArgumentException("No SOIP message type for " + messageClass.getName());
            }
            return type;
        }
    }
}
