package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): SEND_CALL_REQUEST, runs an SMS, a USSD
 * session or a DTMF call on the port; callType tells which (CALL_TYPE_SMS, CALL_TYPE_USSD,
 * CALL_TYPE_DTMF). vGateCallId, advanced, mode, dad and content feed the setters of
 * SendCallProcessingContext of the same names: dad is the destination (SMS recipient, DTMF number,
 * unused for USSD), content the SMS text in UTF-8 or its PDU (advanced & 0x0f: 0 text, 1 PDU), the
 * USSD command or the DTMF command.
 */
public class SendCallRequest extends SoipRequest {

    public static final int CALL_TYPE_SMS = 0;
    public static final int CALL_TYPE_USSD = 1;
    public static final int CALL_TYPE_DTMF = 2;

    private int callType;
    private int vGateCallId;
    private int advanced;
    private int mode;
    private String dad;
    private byte[] content;

    public int getCallType() {
        return callType;
    }

    public int getvGateCallId() {
        return vGateCallId;
    }

    public int getAdvanced() {
        return advanced;
    }

    public int getMode() {
        return mode;
    }

    public String getDad() {
        return dad;
    }

    public byte[] getContent() {
        return content;
    }
}
