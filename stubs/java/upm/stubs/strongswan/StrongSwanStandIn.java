/**
 * Stand-in for the strongSwan control daemon, not part of the gateway: a TCP server speaking
 * length-delimited SswCtrl messages. Connect answers SUCCESS (CONNECTION_ALREADY_ESTABLISHED when
 * the channel is up) and pushes a StatusResponse CONNECTED with the channel's own address: for an
 * IMS channel (id = port id + 300) 127.0.1.<port id + 1>, for an MMS channel (id = port id + 100)
 * 127.0.2.<port id + 1>, and for IMS the P-CSCF list. Disconnect answers SUCCESS and pushes DISCONNECTED;
 * status answers the channel's status. It prints every message it receives.
 *
 * Start: java -cp ... [-Dstrongswan.host=127.0.0.1] [-Dstrongswan.port=8421] [-Dpcscf=127.0.0.1:5080[,...]]
 *        upm.stubs.strongswan.StrongSwanStandIn
 */
package upm.stubs.strongswan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.TextFormat;

import upm.strongswan.protocol.SswCtrl;
import upm.strongswan.protocol.SswCtrl.ConnectionStatus;
import upm.strongswan.protocol.SswCtrl.ErrorCode;

public class StrongSwanStandIn {
    private static final int MMS = 100;
    private static final int IMS = 300;

    private final Map<Integer, SswCtrl.StatusResponse> channels = new ConcurrentHashMap<>();
    private final List<String> pcscf;

    public StrongSwanStandIn(List<String> pcscf) {
        this.pcscf = pcscf;
    }

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("strongswan.host", "127.0.0.1");
        int port = Integer.getInteger("strongswan.port", 8421);
        List<String> pcscf = Arrays.stream(System.getProperty("pcscf", "127.0.0.1:5080").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
        new StrongSwanStandIn(pcscf).serve(host, port);
    }

    private void serve(String host, int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host))) {
            System.out.println("strongSwan control stand-in listening on " + host + ":" + port + ", P-CSCF " + pcscf);
            while (true) {
                Socket socket = server.accept();
                Thread t = new Thread(() -> handle(socket), "ssw-" + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            }
        }
    }

    private void handle(Socket socket) {
        String peer = String.valueOf(socket.getRemoteSocketAddress());
        System.out.println("connection from " + peer);
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            SswCtrl.SswCtrlMessage request;
            while ((request = SswCtrl.SswCtrlMessage.parseDelimitedFrom(in)) != null) {
                System.out.println("<- " + peer + " " + TextFormat.shortDebugString(request));
                SswCtrl.SswCtrlMessage.Builder reply = SswCtrl.SswCtrlMessage.newBuilder()
                        .setRequestId(request.getRequestId());
                SswCtrl.StatusResponse event = null;
                switch (request.getBodyCase()) {
                case CONNECT_REQUEST -> {
                    int channelId = request.getConnectRequest().getChannelId();
                    if (channelId < MMS) {
                        reply.setConnectResponse(SswCtrl.ConnectResponse.newBuilder().setError(ErrorCode.ERROR));
                    } else {
                        SswCtrl.StatusResponse old = channels.get(channelId);
                        boolean up = old != null && old.getStatus() == ConnectionStatus.CONNECTED;
                        reply.setConnectResponse(SswCtrl.ConnectResponse.newBuilder()
                                .setError(up ? ErrorCode.CONNECTION_ALREADY_ESTABLISHED : ErrorCode.SUCCESS));
                        event = connected(channelId);
                    }
                }
                case DISCONNECT_REQUEST -> {
                    int channelId = request.getDisconnectRequest().getChannelId();
                    reply.setDisconnectResponse(SswCtrl.DisconnectResponse.newBuilder().setError(ErrorCode.SUCCESS));
                    event = SswCtrl.StatusResponse.newBuilder().setChannelId(channelId)
                            .setStatus(ConnectionStatus.DISCONNECTED).build();
                    channels.put(channelId, event);
                }
                case STATUS_REQUEST -> {
                    int channelId = request.getStatusRequest().getChannelId();
                    reply.setStatusResponse(channels.getOrDefault(channelId, SswCtrl.StatusResponse.newBuilder()
                            .setChannelId(channelId).setStatus(ConnectionStatus.INITIAL).build()));
                }
                default -> {
                    System.out.println("unexpected message, no answer");
                    continue;
                }
                }
                send(out, peer, reply.build());
                if (event != null) {
                    send(out, peer, SswCtrl.SswCtrlMessage.newBuilder().setStatusResponse(event).build());
                }
            }
        } catch (IOException ex) {
            System.out.println("connection from " + peer + " failed: " + ex.getMessage());
        }
        System.out.println("connection from " + peer + " closed");
    }

    private SswCtrl.StatusResponse connected(int channelId) {
        boolean ims = channelId >= IMS;
        SswCtrl.StatusResponse status = SswCtrl.StatusResponse.newBuilder()
                .setChannelId(channelId)
                .setStatus(ConnectionStatus.CONNECTED)
                .setIp(ims ? "127.0.1." + (channelId - IMS + 1) : "127.0.2." + (channelId - MMS + 1))
                .addAllPcscf(ims ? pcscf : List.of())
                .build();
        channels.put(channelId, status);
        return status;
    }

    private static void send(OutputStream out, String peer, SswCtrl.SswCtrlMessage message) throws IOException {
        System.out.println("-> " + peer + " " + TextFormat.shortDebugString(message));
        message.writeDelimitedTo(out);
        out.flush();
    }
}
