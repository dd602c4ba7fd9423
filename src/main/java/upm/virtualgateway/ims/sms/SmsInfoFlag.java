package upm.virtualgateway.ims.sms;

/***
 * 
 * 
 * INFO_FLAG_CONC_PART - Message is part of concat message
    INFO_FLAG_CONC_LAST - Last message in concat 
    INFO_FLAG_MSG - incoming message
    INFO_FLAG_PDU - Message is in binary format
    INFO_FLAG_DLR_ERR - incoming error DLR
 * 
 */
public enum SmsInfoFlag
{
    // Incoming message
    INFO_FLAG_MSG(0x0001),
    // Message is in binary format
    INFO_FLAG_PDU(0x0002),
    // incoming OK DLR
    INFO_FLAG_DLR_OK(0x0004),
    /// incoming error DLR
    INFO_FLAG_DLR_ERR(0x0008),
    // MMS client
    INFO_FLAG_MMS(0x0010),
    // USSD message
    INFO_FLAG_USSD(0x0020),
    // Message is part of concat message
    INFO_FLAG_CONC_PART(0x0040),
    // Last message in concat
    INFO_FLAG_CONC_LAST(0x0080),
    // 3GPP2 mesage
    INFO_FLAG_3GPP2(0x0100);

    private final int value;

    SmsInfoFlag(int smsInfoFlag)
    {
        value = smsInfoFlag;
    }

    public int getValue()
    {
        return value;
    }

    public static SmsInfoFlag valueOf(int value)
    {
        for(SmsInfoFlag smsInfoFlag : values())
        {
            if(value == smsInfoFlag.value)
            {
                return smsInfoFlag;
            }
        }
        throw new RuntimeException("Value provided is out of SmsInfoFlag enumeration.");
    }
}
