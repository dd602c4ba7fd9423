package upm.cdmasms;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HexFormat;

/**
 * Stand-in replacement for the maker's 3GPP2 SMS library: what CdmaPduDecoder reads from one
 * C.S0015 point-to-point message: teleservice, originating address, message identifier, the
 * message centre time stamp, the user data (as text, and unpacked for CharsetUtil.decode under
 * getCharset()), WAP and concatenation information.
 */
public class MessageInfo3gpp2 {

    private int teleserviceId;
    private int messageType;
    private int messageId;
    private boolean headerIndicator;
    private int encoding = -1;
    private byte[] oad = new byte[0];
    private LocalDateTime scTs;
    private byte[] message = new byte[0];
    private byte[] userDataPayload = new byte[0];
    private String charset;
    private boolean wap;
    private int conc_sms;
    private int conc_refnr;
    private int conc_msgnr;
    private int conc_seqnr;

    /** Teleservice identifier, e.g. 4098 CMT-95, 4100 WAP, 4101 WEMT. */
    public int getTeleserviceId() {
        return teleserviceId;
    }

    void setTeleserviceId(int teleserviceId) {
        this.teleserviceId = teleserviceId;
    }

    void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /** Bearer data MESSAGE_ID (16 bits). */
    public int getMessageId() {
        return messageId;
    }

    void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /** HEADER_IND: the user data starts with a user data header. */
    public boolean isHeaderIndicator() {
        return headerIndicator;
    }

    void setHeaderIndicator(boolean headerIndicator) {
        this.headerIndicator = headerIndicator;
    }

    void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    /** The originating address as ASCII characters. */
    public byte[] getOad() {
        return oad;
    }

    void setOad(byte[] oad) {
        this.oad = oad;
    }

    /** Message centre time stamp (as sent, no zone), or the receipt time in UTC when none came. */
    public LocalDateTime getScTs() {
        return scTs;
    }

    void setScTs(LocalDateTime scTs) {
        this.scTs = scTs;
    }

    /** The text of this message (after any header) in UTF-8; empty for WAP data. */
    public byte[] getMessage() {
        return message;
    }

    void setMessage(byte[] message) {
        this.message = message;
    }

    /** The user data after any header: unpacked text for getCharset(), or the WAP datagram's data. */
    public byte[] getUserDataPayload() {
        return userDataPayload;
    }

    void setUserDataPayload(byte[] userDataPayload) {
        this.userDataPayload = userDataPayload;
    }

    /** The Cloudhopper CharsetUtil name for getUserDataPayload(): "GSM8", "ISO-8859-1", "UCS-2"; null for WAP data. */
    public String getCharset() {
        return charset;
    }

    void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isWap() {
        return wap;
    }

    void setWap(boolean wap) {
        this.wap = wap;
    }

    /** 0: not concatenated; 1: a part with an 8-bit reference (or a WAP segment); 2: a 16-bit reference. */
    public int getConc_sms() {
        return conc_sms;
    }

    void setConc_sms(int conc_sms) {
        this.conc_sms = conc_sms;
    }

    /** Concatenation reference (for WAP segments the message identifier). */
    public int getConc_refnr() {
        return conc_refnr;
    }

    void setConc_refnr(int conc_refnr) {
        this.conc_refnr = conc_refnr;
    }

    /** Total parts. */
    public int getConc_msgnr() {
        return conc_msgnr;
    }

    void setConc_msgnr(int conc_msgnr) {
        this.conc_msgnr = conc_msgnr;
    }

    /** This part's number, from 1. */
    public int getConc_seqnr() {
        return conc_seqnr;
    }

    void setConc_seqnr(int conc_seqnr) {
        this.conc_seqnr = conc_seqnr;
    }

    @Override
    public String toString() {
        return "MessageInfo3gpp2 [teleservice=" + teleserviceId + ", messageType=" + messageType + ", messageId=" + messageId
                + ", oad=" + new String(oad, StandardCharsets.US_ASCII) + ", scTs=" + scTs + ", encoding=" + encoding
                + ", charset=" + charset + ", message=\"" + new String(message, StandardCharsets.UTF_8) + "\""
                + ", wap=" + wap + ", conc_sms=" + conc_sms + ", conc_refnr=" + conc_refnr + ", conc_msgnr=" + conc_msgnr
                + ", conc_seqnr=" + conc_seqnr + ", userDataPayload=" + HexFormat.of().formatHex(userDataPayload) + "]";
    }
}
