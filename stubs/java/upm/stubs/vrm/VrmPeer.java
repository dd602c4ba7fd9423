/**
 * Stand-in for the VRM statistics collector, not part of the gateway: a UDP peer that prints every
 * datagram it gets, decoded as the gateway's VrmInfoMessage and VrmStatMessage write them: a
 * 32-byte header (tag 16, system version 8, protocol version 4, zero-padded, then the type as a
 * big-endian int), a record count and the records (channel info: 28 bytes, statistics: 72 bytes).
 *
 * Start: java -cp ... [-Dvrm.host=127.0.0.1] [-Dvrm.port=57350] upm.stubs.vrm.VrmPeer
 */
package upm.stubs.vrm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HexFormat;

import upm.virtualgateway.vrm.messages.VrmMessage;

public class VrmPeer {
    private static final String[] STAT_NAMES = {"noChannel", "busy", "noUser", "disc", "outCalls", "inCalls",
            "peak", "duration", "rssiMin", "rssiMax", "packetLost", "jitter", "roundTrip", "interrupted"};

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("vrm.host", "127.0.0.1");
        int port = Integer.getInteger("vrm.port", 57350);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port))) {
            System.out.println("VRM peer listening on UDP " + host + ":" + port);
            byte[] buf = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                System.out.println("<- " + packet.getSocketAddress() + " " + packet.getLength() + " bytes");
                try {
                    System.out.print(decode(data));
                } catch (BufferUnderflowException ex) {
                    System.out.println("  truncated datagram: "
                            + HexFormat.of().formatHex(packet.getData(), 0, packet.getLength()));
                }
            }
        }
    }

    static String decode(ByteBuffer data) {
        StringBuilder sb = new StringBuilder();
        String tag = text(data, 16);
        String systemVersion = text(data, 8);
        String protocolVersion = text(data, 4);
        int type = data.getInt();
        String typeName = switch (type) {
            case VrmMessage.TYPE_CHANNEL_INFO -> "CHANNEL_INFO";
            case VrmMessage.TYPE_STATISTICS -> "STATISTICS";
            default -> "unknown";
        };
        sb.append("  tag=").append(tag).append(" systemVersion=").append(systemVersion)
                .append(" protocolVersion=").append(protocolVersion)
                .append(" type=").append(type).append(" (").append(typeName).append(")\n");
        if (type != VrmMessage.TYPE_CHANNEL_INFO && type != VrmMessage.TYPE_STATISTICS) {
            return sb.toString();
        }
        int count = data.getInt();
        sb.append("  records=").append(count).append('\n');
        for (int i = 0; i < count; i++) {
            sb.append("  ctrlType=").append(text(data, 4)).append(" ctrlId=").append(text(data, 12));
            if (type == VrmMessage.TYPE_CHANNEL_INFO) {
                sb.append(" total=").append(data.getInt()).append(" free=").append(data.getInt())
                        .append(" active=").append(data.getInt());
            } else {
                for (String name : STAT_NAMES) {
                    sb.append(' ').append(name).append('=').append(data.getInt());
                }
            }
            sb.append('\n');
        }
        if (data.hasRemaining()) {
            sb.append("  ").append(data.remaining()).append(" trailing bytes\n");
        }
        return sb.toString();
    }

    /**
     * A zero-padded fixed-width field, in the platform default charset as the gateway writes it.
     */
    private static String text(ByteBuffer data, int size) {
        byte[] field = new byte[size];
        data.get(field);
        int length = 0;
        while (length < size && field[length] != 0) {
            length++;
        }
        return new String(field, 0, length);
    }
}
