/*
 * Mutable holder for one received SMS, or one segment of a concatenated SMS, filled through
 * setters and rendered by toString. The concatenated flag has no setter of its own: it turns true
 * as soon as any of the three concatenation setters runs, even with 0, and nothing turns it back.
 * IncomingSmsConcatenationHolder reads the part number to place a segment, so that setter must run
 * before a segment is added there. Byte arrays are stored and returned as the same references, so
 * callers share them with this object.
 */
package upm.virtualgateway.ims.sms;

import java.time.ZonedDateTime;
import java.util.HexFormat;

public class IncomingSms
{
    private String imsi;

    /**
     * Printed under the label smsIncomingMessageId by toString.
     */
    private int messageReference;

    private ZonedDateTime created;

    private int addressType;

    private String address;

    private int portId;

    private String message;

    private byte[] pdu;

    private int concatenationReference;

    private int concatenationTotalParts;

    private int concatenationPartNumber;

    private byte[] userDataPayload;

    private boolean wap = false;

    /**
     * Both boolean flags start false; this one changes only through the concatenation setters.
     */
    private boolean concatenated = false;

    private int flags;

    private int pduInfo;

    private String charset;

    public int getMessageReference()
    {
        return messageReference;
    }

    public void setMessageReference(int messageReference)
    {
        this.messageReference = messageReference;
    }

    public ZonedDateTime getCreated()
    {
        return created;
    }

    public void setCreated(ZonedDateTime created)
    {
        this.created = created;
    }

    public int getAddressType()
    {
        return addressType;
    }

    public void setAddressType(int addressType)
    {
        this.addressType = addressType;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public int getPortId()
    {
        return portId;
    }

    public void setPortId(int portId)
    {
        this.portId = portId;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getPdu()
    {
        return pdu;
    }

    public void setPdu(byte[] pdu)
    {
        this.pdu = pdu;
    }

    public int getConcatenationReference()
    {
        return concatenationReference;
    }

    public void setConcatenationReference(int concatenationReference)
    {
        // Any concatenation setter marks the message concatenated, so a single-part SMS stays
        // unmarked only if none of these three setters is called.
        this.concatenated = true;
        this.concatenationReference = concatenationReference;
    }

    public int getConcatenationTotalParts()
    {
        return concatenationTotalParts;
    }

    public void setConcatenationTotalParts(int concatenationTotalParts)
    {
        this.concatenated = true;
        this.concatenationTotalParts = concatenationTotalParts;
    }

    public int getConcatenationPartNumber()
    {
        return concatenationPartNumber;
    }

    public void setConcatenationPartNumber(int concatenationPartNumber)
    {
        this.concatenated = true;
        this.concatenationPartNumber = concatenationPartNumber;
    }

    public String getImsi()
    {
        return imsi;
    }

    public void setImsi(String imsi)
    {
        this.imsi = imsi;
    }

    public boolean isWap()
    {
        return wap;
    }

    public void setWap(boolean wap)
    {
        this.wap = wap;
    }

    public byte[] getUserDataPayload()
    {
        return userDataPayload;
    }

    public void setUserDataPayload(byte[] userDataPayload)
    {
        this.userDataPayload = userDataPayload;
    }

    public boolean isConcatenated()
    {
        return concatenated;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int getPduInfo()
    {
        return pduInfo;
    }

    public void setPduInfo(int pduInfo)
    {
        this.pduInfo = pduInfo;
    }

    public String getCharset()
    {
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    @Override
    public String toString()
    {
        // Null arrays print as empty text; otherwise HexFormat gives lowercase hex without
        // separators, e.g. bytes 0x01, 0xAB become 01ab.
        String p = pdu != null ? HexFormat.of().formatHex(pdu) : "";
        String ud = userDataPayload != null ? HexFormat.of().formatHex(userDataPayload) : "";
        return "IncomingSms [imsi=" + imsi + ", smsIncomingMessageId=" + messageReference + ", created=" + created + ", addressType=" + addressType
                + ", address=" + address + ", portId=" + portId + ", message=" + message + ", pdu=" + p + ", concatenationReference=" + concatenationReference
                + ", concatenationTotalParts=" + concatenationTotalParts + ", concatenationPartNumber=" + concatenationPartNumber + ", userDataPayload=" + ud
                + ", wap=" + wap + ", concatenated=" + concatenated + ", flags=" + flags + ", pduInfo=" + pduInfo + ", charset=" + charset + "]";
    }

}
