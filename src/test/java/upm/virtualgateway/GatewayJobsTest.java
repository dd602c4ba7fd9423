package upm.virtualgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

/**
 * The README's jobs, each run as its users run it: the gateway starts with the sample
 * configuration, and the stand-ins of stubs/ (vGate, strongSwan, SuMux, the IMS network, the
 * entitlement server, the VRM and MMS peers, sipp as the PBX) drive it from the outside.
 */
@SpringBootTest
@TestPropertySource(locations = "file:stubs/config/application.properties", properties = { "statusinterval=2",
        "vrm.statinterval=2", "port.count=8", "authorized_networks=127.0.0.1/32", "logging.level.upm=INFO", "logging.level.gov.nist=WARN" })
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayJobsTest {

    // One handle per process, started once in startStandIns; some tests replace strongSwan and
    // entitlement with new processes.
    static StandIn vgate;
    static StandIn strongSwan;
    static StandIn ims;
    static StandIn vrm;
    static StandIn mms;
    static StandIn entitlement;
    // Every handle that stopStandIns closes. When strongSwan is replaced, its entry is overwritten
    // so the new process is closed too.
    static final List<StandIn> standIns = new ArrayList<>();
    // Ports already reserved and registered in this run. reserve() skips these ports, and
    // releaseAllTakesEveryPortDown empties the set.
    static final Set<Integer> reserved = new HashSet<>();
    // sendCall increments this before using it, so the first id is 101 and ids never repeat within
    // a run.
    static int callId = 100;

    // Only ims is waited on here. The vgate link is first awaited in the test ordered 1.
    @BeforeAll
    static void startStandIns() throws Exception {
        standIns.add(strongSwan = new StandIn("upm.stubs.strongswan.StrongSwanStandIn"));
        standIns.add(new StandIn("upm.stubs.sumux.SuMuxStandIn"));
        // The sms.reject number is the destination that
        // outgoingSmsRefusedByTheNetworkEndsWithAFailure sends to.
        standIns.add(ims = new StandIn("upm.stubs.ims.ImsNetworkStandIn", "-Dsms.reject=15550000666",
                "-Dcall.answer.delay=3000"));
        standIns.add(vrm = new StandIn("upm.stubs.vrm.VrmPeer"));
        standIns.add(mms = new StandIn("upm.stubs.mms.MmsPeer"));
        standIns.add(vgate = new StandIn("upm.stubs.vgate.VGateStandIn"));
        ims.await("IMS network stand-in on udp");
    }

    // entitlement is not in standIns because a test starts and replaces it. It is closed
    // separately, and only when that test ran.
    @AfterAll
    static void stopStandIns() {
        standIns.forEach(StandIn::close);
        if (entitlement != null) {
            entitlement.close();
        }
    }

    // Joins the lain, nine zeros and the port number, so imsi(0, "00101") is "001010000000000" and
    // imsi(4, "00101") is "001010000000004".
    static String imsi(int port, String lain) {
        return lain + "000000000" + port;
    }

    // Builds the fields from the port: for port 3, simUnitCardPosition=3, simNumber=4 and
    // ownNumber=15550000003. extra is appended unchanged, and an empty extra leaves a trailing
    // space.
    static String reserveRequest(int port, String lain, String extra) {
        return String.format("RESERVE port=%d simUnitIP=127.0.0.1 simUnitPort=8500 simUnitCardId=1 "
                + "simUnitCardPosition=%d simNumber=%d imsi=%s lain=%s ownNumber=1555000000%d "
                + "smsCenterNumber=15550001000 imei=356938035643809 %s", port, port, port + 1, imsi(port, lain),
                lain, port, extra);
    }

    /** Reserves the port once and waits until it is registered on IMS. */
    static void reserve(int port, String lain, String extra) {
        // add returns false for a port already in the set, so a second call sends nothing and does
        // not wait.
        if (reserved.add(port)) {
            vgate.mark().send(reserveRequest(port, lain, extra));
            // The space after the port number stops port 1 from matching portNumber=10 and above.
            vgate.await("RESERVE_CONFIRMATION .*errorCode=0 portNumber=" + port + " ");
            // Registration can take longer than the default 20 seconds, so this wait allows 30.
            vgate.await("REMOTE_ALARM_INDICATION .*port=" + port + " remoteStatus=ONLINE", 30);
        }
    }

    // Port 0 under lain 00101, the port that most tests share.
    static void reserve() {
        reserve(0, "00101", "");
    }

    // Waits only for the confirmation and returns the id. Each caller waits for its own
    // END_SEND_CALL_INDICATION.
    static int sendCall(String fields) {
        int id = ++callId;
        vgate.mark().send("SEND_CALL port=0 vGateCallId=" + id + " " + fields);
        vgate.await("SEND_CALL_CONFIRMATION .*errorCode=0 .*vGateCallId=" + id);
        return id;
    }

    static int sipp(String... args) throws Exception {
        Process sipp = sippInBackground(args);
        // 40 seconds is longer than the 30 passed to sipp as -timeout. args[1] is the scenario
        // file, because every caller passes -sf first.
        assertTrue(sipp.waitFor(40, TimeUnit.SECONDS), "sipp " + args[1] + " did not end");
        return sipp.exitValue();
    }

    static Process sippInBackground(String... args) throws Exception {
        // -m 1 ends sipp after one call, and -nostdin keeps it from reading keyboard input.
        List<String> command = new ArrayList<>(List.of("sipp", "-m", "1", "-nostdin", "-timeout", "30"));
        command.addAll(List.of(args));
        // The nanoTime suffix gives each sipp run its own log file, with errors merged into it.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp-" + System.nanoTime() + ".log")).start();
    }

    // Runs first, so the wait for the link line and the first reservation come before any other
    // test.
    @Test
    @Order(1)
    void vGateLinksComeUpAndAStrangerIsTurnedAway() throws Exception {
        vgate.await("gateway link from /127.0.0.1");
        reserve();
        // A second vGate process binds a different local address and port. It must get
        // WRONG_VGATE_INDICATION, and try-with-resources stops it afterwards.
        try (StandIn stranger = new StandIn("upm.stubs.vgate.VGateStandIn", "-Dvgate.bind=127.0.0.2",
                "-Dvgate.port=57399")) {
            stranger.send("STATUS");
            stranger.await("WRONG_VGATE_INDICATION");
        }
        // vGate connecting again: the new link replaces the old one and carries the confirmations
        try (StandIn again = new StandIn("upm.stubs.vgate.VGateStandIn", "-Dvgate.port=57398")) {
            again.send("STATUS");
            again.await("STATUS_CONFIRMATION");
        }
    }

    @Test
    void reserveRegistersThePortOnImsThroughSuMux() {
        reserve();
        // The expected line is the port's IMSI inside the IMS realm URI, printed by ims in answer
        // to "list".
        ims.mark().send("list");
        ims.await("sip:" + imsi(0, "00101") + "@ims.mnc001.mcc001.3gppnetwork.org");
    }

    @Test
    void reserveRefusesAWrongPortAndAnUnknownOperator() throws Exception {
        // Port 99 is above the eight ports set by port.count. Each refusal is matched with its own
        // error code and port number.
        vgate.mark().send("RESERVE port=99 imsi=001010000000099 lain=00101");
        vgate.await("RESERVE_CONFIRMATION .*errorCode=4097 portNumber=99 ");
        vgate.mark().send("RESERVE port=7 imsi=999990000000007 lain=99999");
        vgate.await("RESERVE_CONFIRMATION .*errorCode=4099 portNumber=7 ");
        // with the strongSwan daemon gone the channels cannot come up
        strongSwan.close();
        // strongSwan was closed just before this, and the wait allows 10 seconds for the failure.
        vgate.mark().send(reserveRequest(2, "00101", ""));
        vgate.await("RESERVE_CONFIRMATION .*errorCode=4098 portNumber=2 ", 10);
        // The new process takes the old one's slot in standIns. Waiting for its first connection
        // keeps later tests from running before the gateway has reconnected.
        standIns.set(standIns.indexOf(strongSwan), strongSwan = new StandIn("upm.stubs.strongswan.StrongSwanStandIn"));
        strongSwan.await("connection from");
    }

    @Test
    void portRequestsGetTheirConfirmations() {
        reserve();
        // One mark covers the whole loop. Each wait scans again from the mark, so confirmations
        // may arrive in any order.
        vgate.mark();
        for (String request : List.of("STATUS", "GW_SET_IMEI port=0 imei=", "GW_BLOCK_PORT port=0",
                "GW_UNBLOCK_PORT port=0", "GW_STATISTIC port=0", "GW_ALARM", "CALLS", "GW_USE_CHADDR port=0")) {
            vgate.send(request);
            // The first word of the request plus _CONFIRMATION names the expected reply;
            // GW_SET_IMEI with an empty imei must still give errorCode=0.
            vgate.await(request.split(" ")[0] + "_CONFIRMATION .*errorCode=0");
        }
        // The mark has not moved since the loop, so this finds the statistic confirmation from the
        // loop and checks its fields.
        vgate.await("GW_STATISTIC_CONFIRMATION .*port=0 simPosition=1 ");
        vgate.mark().send("GW_STATISTIC port=42");
        vgate.await("GW_STATISTIC_CONFIRMATION .*errorCode=4097");
        // Port 6 is within the port count but was never reserved.
        vgate.mark().send("SEND_CALL port=6 vGateCallId=600 callType=0 dad=15550000002 content=Unassigned");
        vgate.await("SEND_CALL_CONFIRMATION .*errorCode=4097 .*vGateCallId=600");
        // Call id 1 is never issued, because sendCall ids start at 101.
        vgate.mark().send("CANCEL_CALL port=0 vGateCallId=1");
        vgate.await("CANCEL_CALL_CONFIRMATION .*errorCode=4096");
    }

    @Test
    void outgoingSmsInGsmAndUcs2ReachTheSmsc() {
        reserve();
        // Each ims wait scans from this mark, so the three submissions are not checked in order.
        ims.mark();
        int gsm = sendCall("callType=0 advanced=0 dad=15550000002 content=\"Hello from vGate\"");
        vgate.await("END_SEND_CALL_INDICATION .*cause=16 cause2=100 .*mode=5 state=1 vGateCallId=" + gsm);
        ims.await("SMS-SUBMIT .*to 15550000002 .*: \"Hello from vGate\"");
        int pdu = sendCall("callType=0 advanced=1 content=0x01000B915155000000F2000002E834");
        vgate.await("END_SEND_CALL_INDICATION .*state=1 vGateCallId=" + pdu);
        ims.await("SMS-SUBMIT .*to \\+15550000002 .*: \"hi\"");
        // The text is split at 67 characters: part 1/2 must carry text.substring(0, 67) and part
        // 2/2 the rest.
        String text = "Привет из шлюза, это длинное сообщение, которое не помещается в одну часть SMS "
                + "и поэтому делится на несколько частей";
        int ucs2 = sendCall("callType=0 advanced=0 dad=15550000002 content=\"" + text + "\"");
        vgate.await("END_SEND_CALL_INDICATION .*cause=16 .*vGateCallId=" + ucs2);
        ims.await("SMS-SUBMIT .*part 1/2 .*: \"" + text.substring(0, 67) + "\"");
        ims.await("SMS-SUBMIT .*part 2/2 .*: \"" + text.substring(67) + "\"");
    }

    @Test
    void outgoingSmsRefusedByTheNetworkEndsWithAFailure() {
        reserve();
        int id = sendCall("callType=0 advanced=0 dad=15550000666 content=\"Nobody home\"");
        // 15550000666 is the number ims was started with as sms.reject.
        vgate.await("END_SEND_CALL_INDICATION .*cause=144 cause2=244 .*state=5 vGateCallId=" + id);
    }

    @Test
    void incomingSmsConcatenatedSmsAndStatusReportReachVGate() {
        reserve();
        String imsi = imsi(0, "00101");
        vgate.mark();
        // The expected oad writes the leading + of +4930999 as 00.
        ims.send("sms " + imsi + " +4930999 Hello Grüße €");
        vgate.await("SMS_MESSAGE_INDICATION .*oad=004930999 .*sms=%@%Hello Grüße €");
        // The mark on ims makes the RP-ACK wait ignore acknowledgements from before the
        // concatenated message.
        ims.mark().send("concat " + imsi + " +4930999 One text in several parts");
        vgate.await("SMS_MESSAGE_INDICATION .*sms=%@%One text in several parts");
        ims.await("RP-ACK from");
        // The 7 sent here must come back as TP-MR:7 in the status report.
        ims.send("report " + imsi + " 7 0");
        vgate.await("SMS_MESSAGE_INDICATION .*sms=SMS-STATUS-REPORT:OK;.*TP-MR:7");
    }

    @Test
    void wapPushReachesTheMmsPeerAndVGate() {
        reserve();
        vgate.mark();
        mms.mark();
        // One WAP push must produce an indication on vgate and a line on mms, each carrying port
        // 0.
        ims.send("wap " + imsi(0, "00101") + " +4930999 http://127.0.0.1/mms/1");
        vgate.await("MMS_RCV_MSG_INDICATION .*oad=004930999 .*port=0");
        mms.await("imsi=" + imsi(0, "00101") + " port=0");
    }

    @Test
    void mmsSentEventIsConfirmedToVGate() {
        reserve();
        vgate.mark();
        // The fields of "sent 0 <imsi> 77 5" must come back as callId=77, iGateCallId=5 and
        // port=0.
        mms.send("sent 0 " + imsi(0, "00101") + " 77 5");
        vgate.await("SEND_MMS_CONFIRMATION .*callId=77 .*iGateCallId=5 .*port=0");
    }

    @Test
    void ussdSingleCodeMenuAndKeptSession() {
        reserve();
        int single = sendCall("callType=1 content=*101#");
        vgate.await("SMS_MESSAGE_INDICATION .*flag=32 .*oad=\\*101# .*sms=%@%Your balance");
        vgate.await("END_SEND_CALL_INDICATION .*state=1 vGateCallId=" + single);
        int menu = sendCall("callType=1 content=*100#&,1");
        vgate.await("SMS_MESSAGE_INDICATION .*sms=%@%.*Balance");
        vgate.await("END_SEND_CALL_INDICATION .*vGateCallId=" + menu);
        // Marked before the kept session starts, so "user answered '1'" must come from the k1 step
        // that follows.
        ims.mark();
        int kept = sendCall("callType=1 content=k*100#");
        vgate.await("SMS_MESSAGE_INDICATION .*sms=%@%.*Balance");
        vgate.await("END_SEND_CALL_INDICATION .*state=1 vGateCallId=" + kept);
        int step = sendCall("callType=1 content=k1");
        ims.await("USSD: user answered '1'");
        vgate.await("END_SEND_CALL_INDICATION .*state=1 vGateCallId=" + step);
        // a session that the network ended, after a step or at its first answer, is not continued
        for (String code : List.of("k*101#", "*101#")) {
            int next = sendCall("callType=1 content=" + code);
            vgate.await("END_SEND_CALL_INDICATION .*state=1 vGateCallId=" + next);
        }
    }

    @Test
    void dtmfCallPlaysItsDigitsAndEnds() {
        reserve();
        ims.mark();
        int id = sendCall("callType=2 dad=15550000003 content=12#");
        // A call that dials and plays its digits gets 30 seconds.
        vgate.await("END_SEND_CALL_INDICATION .*state=1 vGateCallId=" + id, 30);
        ims.await("DTMF digits: 12#");
    }

    @Test
    void cancelCallEndsARingingDtmfCall() {
        reserve();
        ims.mark();
        int id = sendCall("callType=2 dad=15550000003 content=12#");
        // CANCEL_CALL is sent only after ims reports ringing.
        ims.await(": ringing");
        vgate.mark().send("CANCEL_CALL port=0 vGateCallId=" + id);
        vgate.await("CANCEL_CALL_CONFIRMATION .*errorCode=0");
        // await returns the matched line, and this asserts it does not carry the success state.
        assertFalse(vgate.await("END_SEND_CALL_INDICATION .*vGateCallId=" + id).contains(" state=1 "));
        ims.await("ended \\(cancelled by the caller\\)");
    }

    @Test
    void callFromImsReachesThePbxWithMediaBothWays() throws Exception {
        reserve();
        // The answering process must listen on 5060 before ims places the call. The 500 ms sleep
        // gives it time to start, and -rtp_echo returns the media.
        Process pbx = sippInBackground("-sf", "stubs/sipp/uas_answer.xml", "-i", "127.0.0.1", "-p", "5060", "-mi",
                "127.0.0.1", "-mp", "6100", "-rtp_echo");
        Thread.sleep(500);
        ims.mark().send("call " + imsi(0, "00101") + " +4930999");
        ims.await("answered");
        ims.await("RTP: first packet", 10);
        ims.send("bye");
        // The count after "RTP received" must start with 1 to 9, so at least one packet came back.
        ims.await("ended .*RTP received [1-9]");
        assertTrue(pbx.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, pbx.exitValue());
        // a redirect that cannot be followed fails the call
        pbx = sippInBackground("-sf", "src/test/resources/redirect.xml", "-i", "127.0.0.1", "-p", "5060");
        Thread.sleep(500);
        ims.mark().send("call " + imsi(0, "00101") + " +4930999");
        ims.await("ended \\(failed with");
        assertTrue(pbx.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    void callFromThePbxGoesOutThroughThePort() throws Exception {
        reserve();
        ims.mark();
        // sipp calls the gateway's SIP port 5070 with keys upmport=0 and caller, and must exit 0.
        // ims must then report received RTP and DTMF digit 1.
        assertEquals(0, sipp("-sf", "stubs/sipp/uac_amr.xml", "-i", "127.0.0.1", "-p", "5061", "-mi", "127.0.0.1",
                "-mp", "6000", "-rtp_echo", "-s", "4930777", "-key", "upmport", "0", "-key", "caller",
                "15550009999", "127.0.0.1:5070"));
        ims.await("ended .*RTP received [1-9].*DTMF digits: 1");
    }

    @Test
    void deviceDetectionAnswers491WithTheCalledPartysHeaders() throws Exception {
        reserve();
        assertEquals(0, sipp("-sf", "stubs/sipp/detect_device.xml", "-i", "127.0.0.1", "-p", "5063", "-s",
                "4930777", "-key", "upmport", "0", "127.0.0.1:5070"));
    }

    @Test
    void inviteFromOutsideTheAuthorizedNetworksGets403() throws Exception {
        assertEquals(0, sipp("-sf", "src/test/resources/unauthorized.xml", "-i", "127.0.0.2", "-p", "5064", "-s",
                "4930777", "127.0.0.1:5070"));
    }

    @Test
    void qualityAndVrmReportsComeForAssignedPorts() {
        reserve();
        vgate.mark();
        vrm.mark();
        // The short statusinterval and vrm.statinterval set in the properties make these reports
        // arrive within the default wait.
        vgate.await("DATA_QUALITY_INDICATION .*lain=101 port=0");
        vgate.await("QUALITY_INDICATION .*port=0 rssi=");
        vrm.await("VGW000000000001");
    }

    @Test
    void portMaximumsAndLimitRaiseTheirIndications() {
        // Each limit here is 1, so the first SMS on port 3 must raise both the SMS maximum and the
        // limit alarm, with count=1.
        reserve(3, "00101", "limit=1 maxSmsCount=1 maxCallsCount=1");
        vgate.mark().send("SEND_CALL port=3 vGateCallId=300 callType=0 dad=15550000002 content=Once");
        vgate.await("SIM_MAX_SMS_INDICATION .*port=3");
        vgate.await("LIMIT_ALARM_INDICATION .*count=1 .*port=3 prepaidLimit=1");
        // After the new mark, a call must raise the calls maximum, and none checks that no second
        // limit alarm appeared.
        vgate.mark().send("SEND_CALL port=3 vGateCallId=301 callType=2 dad=15550000003 content=1");
        vgate.await("SIM_MAX_CALLS_INDICATION .*port=3", 30);
        assertTrue(vgate.none("LIMIT_ALARM_INDICATION"));
    }

    @Test
    void entitlementDecidesWhetherThePortGoesOnIms() throws Exception {
        // Kept in the static field so stopStandIns closes it even if this test fails.
        entitlement = new StandIn("upm.stubs.entitlement.EntitlementStandIn");
        entitlement.await("127.0.0.1:8480");
        reserve(1, "00102", "");
        entitlement.await("authenticated \\S*" + imsi(1, "00102") + "\\S*, entitled=true");
        // A status answer of the port's connected IMS channel runs no second exchange.
        entitlement.mark();
        strongSwan.mark();
        vgate.send("STATUS");
        strongSwan.await("status_response \\{ channel_id: 301 status: CONNECTED");
        Thread.sleep(2000);
        assertTrue(entitlement.none("challenge for"));
        entitlement.close();
        // The replacement answers with entitled=false. Port 2 is reserved directly, not through
        // reserve(), so it never enters the reserved set.
        entitlement = new StandIn("upm.stubs.entitlement.EntitlementStandIn", "-Dentitled=false");
        entitlement.await("127.0.0.1:8480");
        vgate.mark().send("RESERVE port=2 simUnitIP=127.0.0.1 simUnitPort=8500 simUnitCardId=1 "
                + "simUnitCardPosition=2 imsi=" + imsi(2, "00102") + " lain=00102");
        vgate.await("REMOTE_ALARM_INDICATION .*port=2 remoteStatus=OFFLINE", 30);
        // The wait above already passed OFFLINE. This also checks that ONLINE never appeared since
        // the mark.
        assertTrue(vgate.none("REMOTE_ALARM_INDICATION .*port=2 remoteStatus=ONLINE"));
    }

    @Test
    void releaseUnregistersThePortAndTakesItsChannelsDown() {
        reserve(4, "00101", "");
        ims.mark();
        strongSwan.mark();
        vgate.mark().send("RELEASE port=4");
        vgate.await("RELEASE_CONFIRMATION .*errorCode=0 .*portNumber=4 ");
        ims.await("de-registered .*" + imsi(4, "00101"));
        // Releasing port 4 must send a disconnect request for each of the two channel ids awaited
        // here.
        strongSwan.await("disconnect_request \\{ channel_id: 304 \\}");
        strongSwan.await("disconnect_request \\{ channel_id: 104 \\}");
        reserve(5, "00101", "");
        vgate.mark().send("RELEASE_IMMEDIATE port=5");
        vgate.await("RELEASE_IMMEDIATE_CONFIRMATION .*errorCode=0 .*port=5 ");
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void restartAllRegistersTheAssignedPortsAgain() {
        // Ordered just before the last test, so RESTART_ALL runs once every other test is done.
        reserve();
        vgate.mark().send("RESTART_ALL");
        vgate.await("RESTART_ALL_CONFIRMATION .*errorCode=0");
        vgate.await("REMOTE_ALARM_INDICATION .*port=0 remoteStatus=ONLINE", 30);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void releaseAllTakesEveryPortDown() {
        reserve();
        ims.mark();
        vgate.mark().send("RELEASE_ALL");
        vgate.await("RELEASE_ALL_CONFIRMATION .*errorCode=0");
        ims.await("de-registered .*" + imsi(0, "00101"));
        // Emptied after RELEASE_ALL, so a later reserve() sends its request again.
        reserved.clear();
    }
}
