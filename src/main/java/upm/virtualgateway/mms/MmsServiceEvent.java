/*
 * Decodes a status datagram from the MM7 side into a plain value object. generateEventFromBytes
 * reads a 12-byte header and returns null for every type except MMS_SENT_IND; MmsService drops
 * those null results. For a sent indication it goes on to read a 16-byte IMSI and five ints.
 * Header ints are read big-endian, while body ints are converted from little-endian.
 */
package upm.virtualgateway.mms;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class MmsServiceEvent {

    public static final int MMS_SENT_IND = 68;
    private int type;
    private int error;
    private String imsi;
    private int upperId;
    private int lowerId;
    private int state;
    private int cause;
    private int port;

    public static MmsServiceEvent generateEventFromBytes(byte[] bytes) {
        MmsServiceEvent event = new MmsServiceEvent();
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        event.setType(bb.getInt());
        event.setError(bb.getInt());
        // Read only to advance past the field; its value is not checked.
        bb.getInt(); // PayloadSize
        if (event.getType() != MMS_SENT_IND) {
            return null;
        }

        // The IMSI field is a fixed 16 bytes, and any trailing zero bytes are kept as NUL
        // characters in the String.
        byte[] imsiBytes = new byte[16];
        bb.get(imsiBytes);
        event.setImsi(new String(imsiBytes));
        // Body ints arrive in little-endian order, so the big-endian read is byte-swapped. For
        // example, bytes 01 00 00 00 read as 16777216, and reverseBytes turns that into 1.
        event.setUpperId(Integer.reverseBytes(bb.getInt()));
        event.setLowerId(Integer.reverseBytes(bb.getInt()));
        event.setState(Integer.reverseBytes(bb.getInt()));
        event.setCause(Integer.reverseBytes(bb.getInt()));
        event.setPort(Integer.reverseBytes(bb.getInt()));
        return event;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public int getUpperId() {
        return upperId;
    }

    public void setUpperId(int upperId) {
        this.upperId = upperId;
    }

    public int getLowerId() {
        return lowerId;
    }

    public void setLowerId(int lowerId) {
        this.lowerId = lowerId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCause() {
        return cause;
    }

    public void setCause(int cause) {
        this.cause = cause;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "MmsServiceEvent [type=" + type + ", error=" + error + ", imsi=" + imsi + ", upperId=" + upperId
                + ", lowerId=" + lowerId + ", state=" + state + ", cause=" + cause + ", port=" + port + "]";
    }
}
