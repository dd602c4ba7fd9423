/**
 * Stand-in for the MMS relay, not part of the gateway: a UDP peer that prints the MMS indications
 * the gateway sends (12-byte big-endian header: type, error, payload length; then IMSI 16, port id,
 * flag, the three lengths, originator and destination NUL-terminated, and the PDU) and, on a typed
 * command, sends the gateway an MMS_SENT_IND: the same header (type 68, payload length 36), the
 * IMSI zero-padded to 16 bytes, then call id, iGate call id, state, cause and port as little-endian
 * ints.
 *
 * Start: java -cp ... [-Dmms.host=127.0.0.1] [-Digate.mm7serverport=57444]
 *        [-Dgateway.host=127.0.0.1] [-Digate.mmsport=57445] upm.stubs.mms.MmsPeer
 * Commands on stdin: sent PORT IMSI CALLID [IGATECALLID [STATE [CAUSE]]]   (missing numbers are 0)
 *                    help, quit
 */
package upm.stubs.mms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HexFormat;

public class MmsPeer {
    private static final int MMS_SENT_IND = 68;
    private static final int MMS_INDICATION = 70;
    private static final int IMSI_SIZE = 16;
    private static final String USAGE = "commands: sent PORT IMSI CALLID [IGATECALLID [STATE [CAUSE]]] | help | quit";

    private final DatagramSocket socket;
    private final InetSocketAddress gateway;

    MmsPeer(DatagramSocket socket, InetSocketAddress gateway) {
        this.socket = socket;
        this.gateway = gateway;
    }

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("mms.host", "127.0.0.1");
        int port = Integer.getInteger("igate.mm7serverport", 57444);
        InetSocketAddress gateway = new InetSocketAddress(System.getProperty("gateway.host", "127.0.0.1"),
                Integer.getInteger("igate.mmsport", 57445));
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
        MmsPeer peer = new MmsPeer(socket, gateway);
        System.out.println("MMS peer listening on UDP " + host + ":" + port + ", gateway at " + gateway);
        System.out.println(USAGE);
        Thread receiver = new Thread(peer::receive, "mms-receive");
        receiver.start();

        // The receiver keeps running when stdin ends, so the peer also works in the background.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "sent" -> peer.sendSent(words);
                    case "quit", "exit" -> System.exit(0);
                    default -> System.out.println(USAGE);
                }
            } catch (IllegalArgumentException | IOException ex) {
                System.out.println("error: " + ex.getMessage());
                System.out.println(USAGE);
            }
        }
    }

    private void receive() {
        byte[] buf = new byte[65536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                System.out.println("<- " + packet.getSocketAddress() + " " + packet.getLength() + " bytes");
                try {
                    System.out.print(decode(ByteBuffer.wrap(packet.getData(), 0, packet.getLength())));
                } catch (BufferUnderflowException ex) {
                    System.out.println("  truncated datagram: "
                            + HexFormat.of().formatHex(packet.getData(), 0, packet.getLength()));
                }
            } catch (IOException ex) {
                System.out.println("receive failed: " + ex.getMessage());
                return;
            }
        }
    }

    static String decode(ByteBuffer data) {
        StringBuilder sb = new StringBuilder();
        int type = data.getInt();
        int error = data.getInt();
        int payloadLength = data.getInt();
        sb.append("  type=").append(type).append(type == MMS_INDICATION ? " (MMS indication)" : "")
                .append(" error=").append(error).append(" payloadLength=").append(payloadLength).append('\n');
        if (type != MMS_INDICATION) {
            byte[] rest = new byte[data.remaining()];
            data.get(rest);
            sb.append("  payload=").append(HexFormat.of().formatHex(rest)).append('\n');
            return sb.toString();
        }
        String imsi = text(data, IMSI_SIZE);
        int portId = data.getInt();
        int flag = data.getInt();
        int oadLength = data.getInt();
        int dadLength = data.getInt();
        int pduLength = data.getInt();
        String oad = text(data, oadLength);
        String dad = text(data, dadLength);
        byte[] pdu = new byte[pduLength];
        data.get(pdu);
        sb.append("  imsi=").append(imsi).append(" port=").append(portId).append(" flag=").append(flag)
                .append(" oad=").append(oad).append(" dad=").append(dad).append('\n')
                .append("  pdu(").append(pduLength).append(")=").append(HexFormat.of().formatHex(pdu)).append('\n');
        if (data.hasRemaining()) {
            sb.append("  ").append(data.remaining()).append(" trailing bytes\n");
        }
        return sb.toString();
    }

    /**
     * sent PORT IMSI CALLID [IGATECALLID [STATE [CAUSE]]]
     */
    private void sendSent(String[] words) throws IOException {
        if (words.length < 4 || words.length > 7) {
            throw new IllegalArgumentException("sent needs PORT IMSI CALLID");
        }
        int port = Integer.parseInt(words[1]);
        byte[] imsi = words[2].getBytes();
        if (imsi.length > IMSI_SIZE) {
            throw new IllegalArgumentException("IMSI longer than " + IMSI_SIZE + " bytes");
        }
        int callId = Integer.parseInt(words[3]);
        int iGateCallId = words.length > 4 ? Integer.parseInt(words[4]) : 0;
        int state = words.length > 5 ? Integer.parseInt(words[5]) : 0;
        int cause = words.length > 6 ? Integer.parseInt(words[6]) : 0;

        ByteBuffer message = ByteBuffer.allocate(12 + IMSI_SIZE + 5 * 4);
        message.putInt(MMS_SENT_IND).putInt(0).putInt(IMSI_SIZE + 5 * 4);
        message.put(imsi).position(12 + IMSI_SIZE);
        message.order(ByteOrder.LITTLE_ENDIAN)
                .putInt(callId).putInt(iGateCallId).putInt(state).putInt(cause).putInt(port);
        byte[] bytes = message.array();
        socket.send(new DatagramPacket(bytes, bytes.length, gateway));
        System.out.println("-> " + gateway + " MMS_SENT_IND port=" + port + " imsi=" + words[2] + " callId=" + callId
                + " iGateCallId=" + iGateCallId + " state=" + state + " cause=" + cause + ": "
                + HexFormat.of().formatHex(bytes));
    }

    /**
     * A NUL-terminated or zero-padded field of the given size.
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
