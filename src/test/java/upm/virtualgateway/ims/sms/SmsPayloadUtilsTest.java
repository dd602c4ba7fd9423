/*
 * Unit tests build RP-DATA payloads with SmsPayloadUtils, parse them back through RPMessage and
 * PduParser, and check the RP reference, the SMSC address and the SMS-SUBMIT fields inside. They
 * also check which TP data coding schemes map to a charset name.
 */
package upm.virtualgateway.ims.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import upm.simsystem.gsm0340.Address.TypeOfNumber;
import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.PduParser;
import upm.simsystem.gsm0340.SmsSubmitPdu;
import upm.simsystem.gsm0340.TpDataCodingScheme;
import upm.ts24011.RPMessage;
import upm.ts24011.RPMessageDirection;
import upm.ts24011.RPMessageType;

/**
 * How an outgoing SMS is put into the RP-DATA that goes to the SMSC.
 */
class SmsPayloadUtilsTest {

    /**
     * Parses the payload as a mobile-to-network RP message and checks three things: that it is
     * RP-DATA, that its reference equals the given one cut to a byte, and that its destination is
     * the SMSC number. The cast of the user data throws ClassCastException if the TPDU is not an
     * SMS-SUBMIT.
     */
    private static SmsSubmitPdu submitIn(byte[] payload, int reference, String smsc) throws Exception {
        RPMessage rp = RPMessage.parse(RPMessageDirection.MStoN, payload);
        assertEquals(RPMessageType.RP_DATA, rp.getType());
        assertEquals((byte) reference, rp.getMessageReference());
        assertEquals(smsc, rp.getDestinationAddress().getNumber());
        return (SmsSubmitPdu) PduParser.parse(rp.getUserData());
    }

    @Test
    void destinationIsInternationalOnlyWithAPlusOrDoubleZero() throws Exception {
        PduGenerator.UserData segment = PduGenerator.generateGsm7UserData(1, "hi").get(0);
        // The same number is written three ways: with +, with a 00 prefix, and bare.
        for (String dad : List.of("+4930999", "004930999", "4930999")) {
            SmsSubmitPdu submit = submitIn(
                    SmsPayloadUtils.generateSubmitPayloadForSegment(segment, 9, dad, "15550001000", (byte) 0, false), 9,
                    "15550001000");
            // The + and the 00 prefix are both stripped, so all three forms carry the same digits.
            assertEquals("4930999", submit.getTpDestinationAddress().getAddressValue());
            // Only the bare form keeps type of number Unknown. The + and 00 forms become
            // International_number.
            assertEquals(dad.equals("4930999") ? TypeOfNumber.Unknown : TypeOfNumber.International_number,
                    submit.getTpDestinationAddress().getTypeOfNumber());
            assertEquals("hi", PduParser.encodeTextUserData(submit.getTpUserData(), submit.getTpDataCodingScheme()));
        }
    }

    @Test
    void readyPduLosesItsEmptySmscAndTakesTheCarrierReference() throws Exception {
        byte[] pdu = HexFormat.of().parseHex("0001000B915155000000F2000002E834");
        SmsSubmitPdu submit = submitIn(SmsPayloadUtils.generateSubmitPayloadForPdu(42, "15550001000", pdu), 42,
                "15550001000");
        // The TP message reference is replaced by the value passed in, the same one used as the RP
        // message reference.
        assertEquals(42, submit.getTpMessageReference());
        assertEquals("15550000002", submit.getTpDestinationAddress().getAddressValue());
        assertEquals("hi", PduParser.encodeTextUserData(submit.getTpUserData(), submit.getTpDataCodingScheme()));
    }

    @Test
    void onlyGsmAndUcs2TextHaveACharset() {
        // DCS 0x00 maps to the Cloudhopper name GSM8 and 0x08 to UCS-2. 0x04, 8-bit data in GSM
        // 03.38, has no charset and throws.
        assertEquals("GSM8", SmsPayloadUtils.extractCharset(new TpDataCodingScheme(0x00)));
        assertEquals("UCS-2", SmsPayloadUtils.extractCharset(new TpDataCodingScheme(0x08)));
        assertThrows(RuntimeException.class, () -> SmsPayloadUtils.extractCharset(new TpDataCodingScheme(0x04)));
    }
}
