/*
 * Builds outgoing SOIP confirmation and indication messages from gateway state. Every method is
 * static and keeps no state: it creates a new message object, copies fields from a Port, an
 * incoming SMS, an MMS indication or event, or a send-call context, and returns it. Most
 * timestamps are the current clock in whole epoch seconds cast to int. SMS indications instead use
 * the message's own creation time. Counters the gateway does not track, such as busy and
 * disconnected calls and the numbered count fields, are set to zero, and signal strength values
 * are random.
 */
package upm.virtualgateway.vgate;

import java.time.Instant;

import upm.vgate.soip.SoipConstants;
import upm.vgate.soip.message.AlarmConfirmation;
import upm.vgate.soip.message.BlockPortConfirmation;
import upm.vgate.soip.message.CallsConfirmation;
import upm.vgate.soip.message.CancelCallConfirmation;
import upm.vgate.soip.message.DataAvailableIndication;
import upm.vgate.soip.message.DataQualityIndication;
import upm.vgate.soip.message.EndSendCallIndication;
import upm.vgate.soip.message.LimitAlarmIndication;
import upm.vgate.soip.message.MaxIncommingIndication;
import upm.vgate.soip.message.MmsMessageIndication;
import upm.vgate.soip.message.QualityIndication;
import upm.vgate.soip.message.ReleaseAllConfirmation;
import upm.vgate.soip.message.ReleaseConfirmation;
import upm.vgate.soip.message.ReleaseImmediateConfirmation;
import upm.vgate.soip.message.RemoteAlarmIndication;
import upm.vgate.soip.message.ReserveConfirmation;
import upm.vgate.soip.message.RestartAllConfirmation;
import upm.vgate.soip.message.SendCallConfirmation;
import upm.vgate.soip.message.SendMmsConfirmation;
import upm.vgate.soip.message.SetImeiConfirmation;
import upm.vgate.soip.message.SimBrokenIndication;
import upm.vgate.soip.message.SimMaxCallsIndication;
import upm.vgate.soip.message.SimMaxSmsIndication;
import upm.vgate.soip.message.SimMaxUnsuccessfulCallsIndication;
import upm.vgate.soip.message.SmsMessageIndication;
import upm.vgate.soip.message.SoipConfirmation;
import upm.vgate.soip.message.SoipIndication;
import upm.vgate.soip.message.StatisticConfirmation;
import upm.vgate.soip.message.StatusConfirmation;
import upm.vgate.soip.message.UnblockPortConfirmation;
import upm.vgate.soip.message.UseChaddrConfirmation;
import upm.virtualgateway.gw.Port;
import upm.virtualgateway.gw.SendCallProcessingContext;
import upm.virtualgateway.ims.sms.IncomingSms;
import upm.virtualgateway.ims.sms.SmsInfoFlag;
import upm.virtualgateway.mms.MmsIndication;
import upm.virtualgateway.mms.MmsServiceEvent;

public class SoipMessageBuilder {

    /**
     * Builds a bare confirmation that carries only an error code, plus the port for the
     * port-specific types. For a type that has no case here, the default branch leaves the result
     * null, so callers must handle null.
     */
    public static SoipConfirmation makeErrorConfirmation(SoipConstants.MessageType messageType, int portId, int errorCode) {
        SoipConfirmation confirmation = null;
        switch (messageType) {
            // Reserve and release confirmations take the port through setPortNumber, while the
            // later port-specific types use setPort.
            case RESERVE_CONFIRMATION:
                ReserveConfirmation reserveConfirmation = new ReserveConfirmation();
                reserveConfirmation.setPortNumber(portId);
                reserveConfirmation.setErrorCode(errorCode);
                confirmation = reserveConfirmation;
                break;
            case RELEASE_CONFIRMATION:
                ReleaseConfirmation releaseConfirmation = new ReleaseConfirmation();
                releaseConfirmation.setPortNumber(portId);
                releaseConfirmation.setErrorCode(errorCode);
                confirmation = releaseConfirmation;
                break;
            // Status, release-all, restart-all, statistic, alarm, calls, send-call and cancel-call
            // confirmations ignore portId and carry only the error code.
            case STATUS_CONFIRMATION:
                StatusConfirmation statusConfirmation = new StatusConfirmation();
                statusConfirmation.setErrorCode(errorCode);
                confirmation = statusConfirmation;
                break;
            case RELEASE_ALL_CONFIRMATION:
                ReleaseAllConfirmation releaseAllConfirmation = new ReleaseAllConfirmation();
                releaseAllConfirmation.setErrorCode(errorCode);
                confirmation = releaseAllConfirmation;
                break;
            case RESTART_ALL_CONFIRMATION:
                RestartAllConfirmation restartAllConfirmation = new RestartAllConfirmation();
                restartAllConfirmation.setErrorCode(errorCode);
                confirmation = restartAllConfirmation;
                break;
            case GW_SET_IMEI_CONFIRMATION:
                SetImeiConfirmation setImeiConfirmation = new SetImeiConfirmation();
                setImeiConfirmation.setPort(portId);
                setImeiConfirmation.setErrorCode(errorCode);
                confirmation = setImeiConfirmation;
                break;
            case GW_BLOCK_PORT_CONFIRMATION:
                BlockPortConfirmation blockPortConfirmation = new BlockPortConfirmation();
                blockPortConfirmation.setPort(portId);
                blockPortConfirmation.setErrorCode(errorCode);
                confirmation = blockPortConfirmation;
                break;
            case GW_UNBLOCK_PORT_CONFIRMATION:
                UnblockPortConfirmation unblockPortConfirmation = new UnblockPortConfirmation();
                unblockPortConfirmation.setPort(portId);
                unblockPortConfirmation.setErrorCode(errorCode);
                confirmation = unblockPortConfirmation;
                break;
            case RELEASE_IMMEDIATE_CONFIRMATION:
                ReleaseImmediateConfirmation releaseImmediateConfirmation = new ReleaseImmediateConfirmation();
                releaseImmediateConfirmation.setPort(portId);
                releaseImmediateConfirmation.setErrorCode(errorCode);
                confirmation = releaseImmediateConfirmation;
                break;
            case GW_STATISTIC_CONFIRMATION:
                StatisticConfirmation statisticConfirmation = new StatisticConfirmation();
                statisticConfirmation.setErrorCode(errorCode);
                confirmation = statisticConfirmation;
                break;
            case GW_ALARM_CONFIRMATION:
                AlarmConfirmation alarmConfirmation = new AlarmConfirmation();
                alarmConfirmation.setErrorCode(errorCode);
                confirmation = alarmConfirmation;
                break;
            case CALLS_CONFIRMATION:
                CallsConfirmation callsConfirmation = new CallsConfirmation();
                callsConfirmation.setErrorCode(errorCode);
                confirmation = callsConfirmation;
                break;
            case SEND_CALL_CONFIRMATION:
                SendCallConfirmation sendCallConfirmation = new SendCallConfirmation();
                sendCallConfirmation.setErrorCode(errorCode);
                confirmation = sendCallConfirmation;
                break;
            case CANCEL_CALL_CONFIRMATION:
                CancelCallConfirmation cancelCallConfirmation = new CancelCallConfirmation();
                cancelCallConfirmation.setErrorCode(errorCode);
                confirmation = cancelCallConfirmation;
                break;
            case GW_USE_CHADDR_CONFIRMATION:
                UseChaddrConfirmation useChaddrConfirmation = new UseChaddrConfirmation();
                useChaddrConfirmation.setPort(portId);
                useChaddrConfirmation.setErrorCode(errorCode);
                confirmation = useChaddrConfirmation;
                break;

            default:
                break;
        }
        return confirmation;
    }

    /**
     * Wraps the port id and the given remote status in a new indication; nothing is read from the
     * port except its id.
     */
    public static SoipIndication makeRemoteAlarmIndication(Port port, RemoteAlarmIndication.RemoteStatus status) {
        RemoteAlarmIndication ind = new RemoteAlarmIndication();
        ind.setPort(port.getPortId());
        ind.setRemoteStatus(status);
        return ind;
    }

    /**
     * Reports a broken SIM on the port, stamped with the current time in whole epoch seconds
     * narrowed to int.
     */
    public static SoipIndication makeSimBrokenIndication(Port port) {
        SimBrokenIndication indication = new SimBrokenIndication();
        indication.setPort(port.getPortId());
        indication.setTimestamp((int) Instant.now().getEpochSecond());
        return indication;
    }

    /**
     * The boolean is sent as an int info field: true becomes 1 and false becomes 0.
     */
    public static SoipIndication makeDataAvailableIndication(Port port, boolean isDataAvailable) {
        DataAvailableIndication dataAvailableIndication = new DataAvailableIndication();
        dataAvailableIndication.setPort(port.getPortId());
        dataAvailableIndication.setInfo(isDataAvailable ? 1 : 0);
        return dataAvailableIndication;
    }

    /**
     * RSSI is random, not measured. Math.random() is in [0,1), so times 10 plus 20 is in [20,30),
     * and the int cast truncates it to 20..29. For example, 0.57 gives 25.7, which becomes 25.
     */
    public static SoipIndication makeQualityIndication(Port port) {
        QualityIndication qualityIndication = new QualityIndication();
        qualityIndication.setPort(port.getPortId());
        qualityIndication.setRssi((int) (Math.random() * 10 + 20));
        return qualityIndication;
    }

    /**
     * PSTN is fixed at 5 and RSSI is random in 20..29, as in makeQualityIndication. The port's
     * lain string is parsed as a decimal int, and a null lain becomes 0. A non-numeric lain makes
     * Integer.parseInt throw NumberFormatException, which propagates to the caller.
     */
    public static SoipIndication makeDataQualityIndication(Port port) {
        DataQualityIndication qualityIndication = new DataQualityIndication();
        qualityIndication.setPort(port.getPortId());
        qualityIndication.setPstn(5);
        qualityIndication.setLain(port.getLain() != null ? Integer.parseInt(port.getLain()) : 0);
        qualityIndication.setRssi((int) (Math.random() * 10 + 20));
        return qualityIndication;
    }

    /**
     * Sends USSD text through the SMS indication type, marked by the USSD info flag. It sets no
     * PDU or PDU length and uses the current time as the timestamp.
     */
    public static SoipIndication makeUssdIndication(Port port, String address, String message) {
        SmsMessageIndication ind = new SmsMessageIndication();
        ind.setPort(port.getPortId());
        ind.setImsi(port.getImsi());
        ind.setOAD(address);
        ind.setTimestamp((int)Instant.now().getEpochSecond());
        ind.setSms(message);
        ind.setFlag(SmsInfoFlag.INFO_FLAG_USSD.getValue());
        return ind;
    }

    /**
     * Copies an incoming SMS into an indication. The timestamp comes from the SMS creation time
     * rather than from the clock, so it reflects when the SMS was created.
     */
    public static SoipIndication makeSmsMessageIndication(IncomingSms sms) {
        SmsMessageIndication ind = new SmsMessageIndication();
        ind.setPort(sms.getPortId());
        ind.setImsi(sms.getImsi());
        ind.setOAD(sms.getAddress());
        ind.setTimestamp((int)sms.getCreated().toEpochSecond());
        ind.setSms(sms.getMessage());
        ind.setPdu(sms.getPdu());
        // A null PDU is sent with length 0 instead of failing on .length; otherwise the length is
        // the byte count of the array.
        ind.setPduLen(sms.getPdu() != null ? sms.getPdu().length : 0);
        ind.setFlag(sms.getFlags());
        ind.setInfo(sms.getPduInfo());
        // The SMS message reference is passed on as the carrier message id.
        ind.setCarrierMsgId(sms.getMessageReference());

        return ind;
    }

    /**
     * Copies the IMSI, port, originating and destination addresses, and PDU of an MMS indication.
     * The flags field always gets the same constant, whatever the MMS contents.
     */
    public static SoipIndication makeMmsMessageIndication(MmsIndication mms) {
        MmsMessageIndication ind = new MmsMessageIndication();
        ind.setImsi(mms.getImsi());
        ind.setPort(mms.getPortId());
        ind.setFlags(0x00000004);
        ind.setOAD(mms.getOad());
        ind.setDAD(mms.getDad());
        ind.setPdu(mms.getPdu());

        return ind;
    }

    /**
     * Copies every call outcome field from the send-call context (both call ids, carrier message
     * id, advanced, state, both causes, duration and mode) into one end-of-call indication. The
     * context must already hold its final values when this is called.
     */
    public static EndSendCallIndication makeEndSendCallIndication(SendCallProcessingContext context) {
        EndSendCallIndication ind = new EndSendCallIndication();
        ind.setvGateCallId(context.getvGateCallId());
        ind.setiGateCallId(context.getiGateCallId());
        ind.setCarrierMsgId(context.getCarrierMsgId());
        ind.setAdvanced(context.getAdvanced());
        ind.setState(context.getState());
        ind.setCause(context.getCause());
        ind.setCause2(context.getCause2());
        ind.setDuration(context.getDuration());
        ind.setMode(context.getMode());
        return ind;
    }

    /**
     * Marks that the port's SIM hit its call limit, with only the port id and the current
     * timestamp.
     */
    public static SimMaxCallsIndication makeMaxCallIndication(Port port) {
        SimMaxCallsIndication indication = new SimMaxCallsIndication();
        indication.setPort(port.getPortId());
        indication.setTimestamp((int) Instant.now().getEpochSecond());
        return indication;
    }

    /**
     * The count is the amount of the limit already used, computed as limit minus remaining. For
     * example, with a limit of 100 and 30 remaining, the count is 70. Duration counters are always
     * zero, while the 1A, 1B and 1C limits and counts are copied straight from the port.
     */
    public static LimitAlarmIndication makeLimitAlarmIndication(Port port) {
        LimitAlarmIndication indication = new LimitAlarmIndication();
        indication.setPort(port.getPortId());
        indication.setCount(port.getLimit() - port.getRemainingLimit());
        indication.setTimestamp((int) Instant.now().getEpochSecond());

        indication.setPrepaidLimit(port.getLimit());
        indication.setDurationCount(0);
        indication.setDurationLimit(0);

        indication.setLimit1A(port.getLimit1A());
        indication.setCount1A(port.getCount1A());
        indication.setLimit1B(port.getLimit1B());
        indication.setCount1B(port.getCount1B());
        indication.setLimit1C(port.getLimit1C());
        indication.setCount1C(port.getCount1C());
        return indication;
    }

    /**
     * Same shape as the other SIM limit indications: the port id plus the current epoch seconds.
     */
    public static SimMaxUnsuccessfulCallsIndication makeMaxUnsuccessfulCallIndication(Port port) {
        SimMaxUnsuccessfulCallsIndication indication = new SimMaxUnsuccessfulCallsIndication();
        indication.setPort(port.getPortId());
        indication.setTimestamp((int) Instant.now().getEpochSecond());
        return indication;
    }

    /**
     * Marks that the port's SIM hit its SMS limit, with only the port id and the current
     * timestamp.
     */
    public static SimMaxSmsIndication makeMaxSmsIndication(Port port) {
        SimMaxSmsIndication indication = new SimMaxSmsIndication();
        indication.setPort(port.getPortId());
        indication.setTimestamp((int) Instant.now().getEpochSecond());
        return indication;
    }

    /**
     * Marks that the port hit its incoming limit, with only the port id and the current timestamp.
     */
    public static MaxIncommingIndication makeMaxIncommingIndication(Port port) {
        MaxIncommingIndication indication = new MaxIncommingIndication();
        indication.setPort(port.getPortId());
        indication.setTimestamp((int) Instant.now().getEpochSecond());
        return indication;
    }

    /**
     * Successful or failed reserve replies carry the port's SIM number and call statistics along
     * with the error code. Outgoing and incoming call counts are narrowed to short, and busy and
     * disconnected counts are always zero.
     */
    public static SoipConfirmation makeReserveConfirmation(Port port, int errorCode) {
        ReserveConfirmation reserveConfirmation = new ReserveConfirmation();
        reserveConfirmation.setPortNumber(port.getPortId());
        reserveConfirmation.setSimNumber(port.getSimNumber());
        reserveConfirmation.setTimestamp((int)Instant.now().getEpochSecond());
        reserveConfirmation.setStatCallOut((short) port.getCallsCount());
        reserveConfirmation.setStatCallIn((short) port.getIncomingCallsCount());
        reserveConfirmation.setStatCallBusy((short) 0);
        reserveConfirmation.setStatCallDisc((short) 0);
        reserveConfirmation.setStatCallDuration(port.getSumCallDuration());
        reserveConfirmation.setErrorCode(errorCode);

        return reserveConfirmation;
    }

    /**
     * Same statistics as the reserve reply but without a SIM number or timestamp. The five extra
     * count fields are always zero.
     */
    public static SoipConfirmation makeReleaseConfirmation(Port port, int errorCode) {
        ReleaseConfirmation releaseConfirmation = new ReleaseConfirmation();
        releaseConfirmation.setPortNumber(port.getPortId());
        releaseConfirmation.setStatCallOut((short) port.getCallsCount());
        releaseConfirmation.setStatCallIn((short) port.getIncomingCallsCount());
        releaseConfirmation.setStatCallBusy((short) 0);
        releaseConfirmation.setStatCallDisc((short) 0);
        releaseConfirmation.setStatCallDuration(port.getSumCallDuration());
        releaseConfirmation.setCount1(0);
        releaseConfirmation.setCount2(0);
        releaseConfirmation.setCount3(0);
        releaseConfirmation.setCount4(0);
        releaseConfirmation.setCount5(0);

        releaseConfirmation.setErrorCode(errorCode);

        return releaseConfirmation;
    }

    /**
     * Produces a ReleaseImmediateConfirmation, not a distinct restart type. It carries the same
     * call statistics as a release reply, and its seven extra count fields are all zero.
     */
    public static SoipConfirmation makeRestartConfirmation(Port port, int errorCode) {
        ReleaseImmediateConfirmation releaseImmConfirmation = new ReleaseImmediateConfirmation();
        releaseImmConfirmation.setPort(port.getPortId());
        releaseImmConfirmation.setStatCallOut((short) port.getCallsCount());
        releaseImmConfirmation.setStatCallIn((short) port.getIncomingCallsCount());
        releaseImmConfirmation.setStatCallBusy((short) 0);
        releaseImmConfirmation.setStatCallDisc((short) 0);
        releaseImmConfirmation.setStatCallDuration(port.getSumCallDuration());
        releaseImmConfirmation.setCount1(0);
        releaseImmConfirmation.setCount2(0);
        releaseImmConfirmation.setCount3(0);
        releaseImmConfirmation.setCount4(0);
        releaseImmConfirmation.setCount5(0);
        releaseImmConfirmation.setCount6(0);
        releaseImmConfirmation.setCount7(0);

        releaseImmConfirmation.setErrorCode(errorCode);
        return releaseImmConfirmation;
    }

    /**
     * Carries only the port id and the error code; no IMEI value is echoed back.
     */
    public static SoipConfirmation makeSetImeiConfirmation(Port port, int errorCode) {
        SetImeiConfirmation setImeiConfirmation = new SetImeiConfirmation();
        setImeiConfirmation.setPort(port.getPortId());
        setImeiConfirmation.setErrorCode(errorCode);
        return setImeiConfirmation;
    }

    /**
     * Like the reserve reply, but the port's SIM number goes into the SIM position field and no
     * timestamp is set.
     */
    public static SoipConfirmation makeStatisticConfirmation(Port port, int errorCode) {
        StatisticConfirmation statisticConfirmation = new StatisticConfirmation();
        statisticConfirmation.setPort(port.getPortId());
        statisticConfirmation.setSimPosition(port.getSimNumber()); // "Position of the SIM card within the system"
        statisticConfirmation.setStatCallOut((short) port.getCallsCount());
        statisticConfirmation.setStatCallIn((short) port.getIncomingCallsCount());
        statisticConfirmation.setStatCallBusy((short) 0);
        statisticConfirmation.setStatCallDisc((short) 0);
        statisticConfirmation.setStatCallDuration(port.getSumCallDuration());
        statisticConfirmation.setErrorCode(errorCode);
        return statisticConfirmation;
    }

    /**
     * Maps the event's upper id to the call id and its lower id to the iGate call id. It copies
     * state, cause, IMSI and port, and always sends zero for flag and info.
     */
    public static SoipConfirmation makeSendMmsConfirmation(MmsServiceEvent event, int errorCode){
        SendMmsConfirmation sendMmsConf = new SendMmsConfirmation();
        sendMmsConf.setCallId(event.getUpperId());
        sendMmsConf.setiGateCallId(event.getLowerId());
        sendMmsConf.setState(event.getState());
        sendMmsConf.setFlag(0);
        sendMmsConf.setCause(event.getCause());
        sendMmsConf.setImsi(event.getImsi());
        sendMmsConf.setPort(event.getPort());
        sendMmsConf.setInfo(0);
        sendMmsConf.setErrorCode(errorCode);
        return sendMmsConf;
    }

    /**
     * Returns the specific SendCallConfirmation type so callers can use it without a cast. It
     * copies both call ids, advanced and state from the context, so the context state at call time
     * is what gets reported.
     */
    public static SendCallConfirmation makeSendCallConfirmation(SendCallProcessingContext context, int errorCode){

        SendCallConfirmation confirmation = new SendCallConfirmation();
        confirmation.setvGateCallId(context.getvGateCallId());
        confirmation.setiGateCallId(context.getiGateCallId());
        confirmation.setAdvanced(context.getAdvanced());
        confirmation.setErrorCode(errorCode);
        confirmation.setState(context.getState());
        return confirmation;
    }
}
