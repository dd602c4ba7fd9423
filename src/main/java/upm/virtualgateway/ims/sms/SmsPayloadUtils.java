/*
 * Builds the RP-layer payloads sent towards the network, as static helpers. Both submit builders
 * wrap an SMS-SUBMIT TPDU in an MS-to-network RP-DATA addressed to the given SMSC, reuse one
 * message reference for TP-MR and RP-MR, and set the validity period to the integer form 0xFF. The
 * deliver report builder wraps an SMS-DELIVER-REPORT in an RP-ACK. The remaining helpers convert
 * an RP address to a GSM 03.40 address, prefix an SMS-DELIVER TPDU with an SMSC address field, and
 * name the charset for a data coding scheme.
 */
package upm.virtualgateway.ims.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import upm.simsystem.gsm0340.Address;
import upm.simsystem.gsm0340.Address.NumberingPlanIdentification;
import upm.simsystem.gsm0340.Address.TypeOfNumber;
import upm.simsystem.gsm0340.PduConstants.TpValidityPeriodFormat;
import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.PduGenerator.PduGeneratorException;
import upm.simsystem.gsm0340.PduParser;
import upm.simsystem.gsm0340.PduParser.PduParseException;
import upm.simsystem.gsm0340.PduUtils;
import upm.simsystem.gsm0340.SmsDeliverPdu;
import upm.simsystem.gsm0340.SmsDeliverReportPdu;
import upm.simsystem.gsm0340.SmsSubmitPdu;
import upm.simsystem.gsm0340.TpDataCodingScheme;
import upm.simsystem.gsm0340.TpDataCodingScheme.DataCodingSchemeAlphabet;
import upm.ts24011.RPAddress;
import upm.ts24011.RPMessage;
import upm.ts24011.RPMessageDirection;
import upm.ts24011.RPMessageType;

public class SmsPayloadUtils
{
    /**
     * content must hold at least one byte, since content[0] is read, and must parse to an
     * SMS-SUBMIT, or the cast throws ClassCastException.
     */
    public static byte[] generateSubmitPayloadForPdu(int messageReference, String smsc, byte[] content) throws PduParseException, PduGeneratorException, IOException
    {
        // A leading zero byte (empty SMSC address) is skipped before parsing the TPDU
        SmsSubmitPdu pdu = (SmsSubmitPdu) PduParser.parse(content[0] == 0 ? Arrays.copyOfRange(content, 1, content.length) : content);
        // The reference is narrowed to a byte for TP-MR and RP-MR alike, so 300 becomes 44 and 256
        // becomes 0.
        pdu.setTpMessageReference((byte) messageReference);
        // Replaces any validity period carried in the parsed TPDU with the relative integer form
        // at its largest value, 0xFF.
        pdu.setTpValidityPeriodFormat(TpValidityPeriodFormat.TP_VPF_INEGER_REPRESENTATION);
        pdu.setTpValidityPeriod(0xFF);

        RPAddress destinationAddress = new RPAddress(smsc);

        RPMessage m = new RPMessage();
        m.setDirection(RPMessageDirection.MStoN);
        m.setType(RPMessageType.RP_DATA);
        m.setMessageReference((byte) messageReference);
        m.setDestinationAddress(destinationAddress);
        m.setUserData(PduGenerator.generateBytes(pdu));
        return m.emit();
    }

    /**
     * Builds a fresh SMS-SUBMIT around one prepared user-data segment; isConcat sets TP-UDHI, so
     * it must match whether the segment data begins with a user data header.
     */
    public static byte[] generateSubmitPayloadForSegment(PduGenerator.UserData segment, int messageReference, String dad, String smsc, byte dataCoding, boolean isConcat) throws PduGeneratorException, IOException
    {
        SmsSubmitPdu pdu = new SmsSubmitPdu();
        pdu.setTpValidityPeriodFormat(TpValidityPeriodFormat.TP_VPF_INEGER_REPRESENTATION);
        pdu.setTpUserDataHeaderIndicator(isConcat);
        pdu.setTpStatusReportRequest(false);
        // Here TP-MR receives the full int, while the RP-MR below is narrowed to a byte.
        pdu.setTpMessageReference(messageReference);

        Address dst = new Address();
        // Destination parsing: +491701234 and 00491701234 both give digits 491701234 as an
        // international E.164 number; any other form, such as 01701234, is kept whole with unknown
        // plan and type. A null dad throws NullPointerException.
        if (dad.startsWith("+"))
        {
            dst.setAddressValue(dad.substring(1));
            dst.setNumberingPlanIdentification(NumberingPlanIdentification.Telephone_numbering_plan_E164_E163);
            dst.setTypeOfNumber(TypeOfNumber.International_number);
        }
        else if (dad.startsWith("00"))
        {
            dst.setAddressValue(dad.substring(2));
            dst.setNumberingPlanIdentification(NumberingPlanIdentification.Telephone_numbering_plan_E164_E163);
            dst.setTypeOfNumber(TypeOfNumber.International_number);
        }
        else
        {
            dst.setAddressValue(dad);
            dst.setNumberingPlanIdentification(NumberingPlanIdentification.Unknown);
            dst.setTypeOfNumber(TypeOfNumber.Unknown);
        }

        pdu.setTpDestinationAddress(dst);
        pdu.setTpProtocolIdentifier((byte) 0);

        TpDataCodingScheme tpDataCodingScheme = TpDataCodingScheme.createGeneralGroupDcs(DataCodingSchemeAlphabet.valueOf(dataCoding));
        pdu.setTpDataCodingScheme(tpDataCodingScheme);

        pdu.setTpValidityPeriod(0xFF);
        pdu.setTpUserDataLength(segment.getUserDataSize());
        pdu.setTpUserData(segment.getUserData());

        RPAddress destinationAddress = new RPAddress(smsc);

        RPMessage m = new RPMessage();
        m.setDirection(RPMessageDirection.MStoN);
        m.setType(RPMessageType.RP_DATA);
        m.setMessageReference((byte) messageReference);
        m.setDestinationAddress(destinationAddress);
        m.setUserData(PduGenerator.generateBytes(pdu));
        return m.emit();
    }

    /**
     * Only the reference varies between results. RP-ACK is matched to the RP-DATA it answers by
     * that reference, so the incoming RP-DATA's reference must be passed.
     */
    public static byte[] generateDeliverReportPayload(int messageReference) throws PduGeneratorException, IOException
    {
        RPMessage m = new RPMessage();
        m.setDirection(RPMessageDirection.MStoN);
        m.setType(RPMessageType.RP_ACK);
        m.setMessageReference((byte) messageReference);
        SmsDeliverReportPdu dlr = new SmsDeliverReportPdu(false);
        m.setUserData(PduGenerator.generateBytes(dlr));
        return m.emit();
    }
    
    /**
     * Maps the RP numbering plan and type of number onto their 03.40 counterparts one to one,
     * except that both service-center-specific plans and any unlisted value fall back to Unknown;
     * the number string is copied unchanged. A null plan or type makes its switch throw
     * NullPointerException.
     */
    public static Address convertRpAddressTo0340(RPAddress rpAddress)
    {
        Address address = new Address();
        NumberingPlanIdentification npi = null;
        switch (rpAddress.getNpi()) {
        case UNKNOWN:
            npi = NumberingPlanIdentification.Unknown;
            break;
        case ISDN:
            npi = NumberingPlanIdentification.Telephone_numbering_plan_E164_E163;
            break;
        case DATA:
            npi = NumberingPlanIdentification.Data_numbering_plan;
            break;
        case TELEX:
            npi = NumberingPlanIdentification.Telex_numbering_plan;
            break;
        case SERVICE_CENTER_SPECIFIC_1:
            npi = NumberingPlanIdentification.Unknown;
            break;
        case SERVICE_CENTER_SPECIFIC_2:
            npi = NumberingPlanIdentification.Unknown;
            break;
        case NATIONAL:
            npi = NumberingPlanIdentification.National_numbering_plan;
            break;
        case PRIVATE:
            npi = NumberingPlanIdentification.Private_numbering_plan;
            break;
        case ERMES:
            npi = NumberingPlanIdentification.ERMES_numbering_plan;
            break;
        case RESERVED:
            npi = NumberingPlanIdentification.Reserved_for_extension;
            break;
        default:
            npi = NumberingPlanIdentification.Unknown;
            break;
        }
        address.setNumberingPlanIdentification(npi);

        TypeOfNumber ton = null;
        switch (rpAddress.getTon()) {
        case UNKNOWN:
            ton = TypeOfNumber.Unknown;
            break;
        case INTERNATIONAL:
            ton = TypeOfNumber.International_number;
            break;
        case NATIONAL:
            ton = TypeOfNumber.National_number;
            break;
        case NETWORK_SPECIFIC:
            ton = TypeOfNumber.Network_specific_number;
            break;
        case SUBSCRIBER:
            ton = TypeOfNumber.Subscriber_number;
            break;
        case ALPHANUMERIC:
            ton = TypeOfNumber.Alphanumeric;
            break;
        case ABBREVIATED:
            ton = TypeOfNumber.Abbreviated_number;
            break;
        case RESERVED:
            ton = TypeOfNumber.Reserved_for_extension;
            break;
        default:
            ton = TypeOfNumber.Unknown;
            break;
        }
        address.setTypeOfNumber(ton);

        address.setAddressValue(rpAddress.getNumber());
        return address;
    }
    
    /**
     * Produces the SMSC-prefixed PDU layout: a blank SMSC number yields a single zero byte,
     * otherwise a length octet, the type-of-address octet and the semi-octet digits, followed in
     * both cases by the TPDU bytes.
     */
    public static byte[] generatePduFromTpdu(RPAddress smsc, SmsDeliverPdu pdu) throws IOException, PduGeneratorException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        Address address = convertRpAddressTo0340(smsc);
        if(address.getAddressValue().isBlank())
        {
            baos.write(0);
        }
        else
        {
            byte[] data = address.getAddressValue().getBytes();
            byte[] packedData = PduUtils.packSemiOctetRepresentation(data);
            
            // The length counts the type-of-address octet plus the packed digits, so seven digits
            // packed into four octets give 5.
            baos.write(packedData.length + 1);
            baos.write(address.getTypeOfAddress());
            baos.write(packedData);
        }

        baos.write(PduGenerator.generateBytes(pdu));
        
        return baos.toByteArray();
    }
    
    /**
     * Only the default alphabet and UCS2 are named, as GSM8 and UCS-2; any other alphabet throws
     * RuntimeException rather than returning a fallback.
     */
    public static String extractCharset(TpDataCodingScheme dcs) {
        String s;
        switch (dcs.getAlphabet()) {
        case DEFAULT_ALPHABIT:
            s = "GSM8";
            break;
        case UCS2:
            s = "UCS-2";
            break;
        default:
            throw new RuntimeException(String.format("DCS alphabet is not supported: %s", dcs.getAlphabet()));
        }
        return s;
    }
}
