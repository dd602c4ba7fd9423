package upm.virtualgateway.rtp;

import java.nio.ByteBuffer;

/**
 * One outgoing RTP packet: the 12-byte RFC 3550 fixed header (version 2, no padding, no extension,
 * no CSRC) followed by the payload. The buffer is kept and reused when the packet is wrapped again
 * and the new packet fits.
 */
public class RtpPacket {
    public static final int HEADER_SIZE = 12;
    private static final int VERSION = 2;

    /**
     * A direct buffer saves the copy that a channel makes of a heap buffer on every send.
     */
    private final boolean direct;
    private ByteBuffer buffer;

    public RtpPacket(boolean direct) {
        this.direct = direct;
    }

    /**
     * Writes the header and copies length bytes of payload from offset. Only the low 7 bits of the
     * payload type and the low 16 bits of the sequence number are used, and the timestamp and SSRC
     * keep their low 32 bits, so counters wrap as RFC 3550 expects.
     */
    public void wrap(boolean marker, int payloadType, int sequenceNumber, long timestamp, long ssrc,
                     byte[] payload, int offset, int length) {
        int size = HEADER_SIZE + length;
        if (buffer == null || buffer.capacity() < size) {
            buffer = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
        }
        buffer.clear();
        // V=2, P=0, X=0, CC=0
        buffer.put((byte) (VERSION << 6));
        buffer.put((byte) ((marker ? 0x80 : 0x00) | (payloadType & 0x7F)));
        buffer.putShort((short) sequenceNumber);
        buffer.putInt((int) timestamp);
        buffer.putInt((int) ssrc);
        buffer.put(payload, offset, length);
        buffer.flip();
    }

    /**
     * A view from the first header byte to the end of the payload, ready for a channel send. Each
     * call returns a fresh view, so a send through one view does not consume the packet. Null
     * until wrap has been called.
     */
    public ByteBuffer getBuffer() {
        return buffer == null ? null : buffer.duplicate();
    }
}
