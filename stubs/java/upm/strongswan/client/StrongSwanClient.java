/**
 * Stand-in replacement for the strongSwan control client library: a TCP client to the control
 * daemon that opens data channels, speaking length-delimited SswCtrl messages. start() connects
 * and keeps reconnecting in the background; each request returns a future that the reply with the
 * same request id completes, and that fails when the link is down, goes down or no reply comes in
 * time. Status events, and the link going up or down, reach the event listeners in order.
 */
package upm.strongswan.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import upm.stubs.ProtobufLinkClient;
import upm.strongswan.protocol.SswCtrl;

public class StrongSwanClient extends ProtobufLinkClient<SswCtrl.SswCtrlMessage> {

    private final List<StrongSwanEventListener> listeners = new CopyOnWriteArrayList<>();
    // One thread, so that listeners see the events in the order they came.
    private final ExecutorService events = Executors.newSingleThreadExecutor(daemon("ssw-client-event"));

    public StrongSwanClient(String host, int port) {
        super(host, port, "ssw-client");
    }

    public void addEventListener(StrongSwanEventListener listener) {
        listeners.add(listener);
    }

    public CompletableFuture<SswCtrl.SswCtrlMessage> connect(int channelId, String suIp, int suPort, int cardId,
            int cardPosition, String imsi, int lainLength, String apn, String imei) {
        return send(SswCtrl.SswCtrlMessage.newBuilder().setConnectRequest(SswCtrl.ConnectRequest.newBuilder()
                .setChannelId(channelId)
                .setSuIp(text(suIp))
                .setSuPort(suPort)
                .setCardId(cardId)
                .setCardPosition(cardPosition)
                .setImsi(text(imsi))
                .setLainLength(lainLength)
                .setApn(text(apn))
                .setImei(text(imei))));
    }

    public CompletableFuture<SswCtrl.SswCtrlMessage> disconnect(int channelId) {
        return send(SswCtrl.SswCtrlMessage.newBuilder()
                .setDisconnectRequest(SswCtrl.DisconnectRequest.newBuilder().setChannelId(channelId)));
    }

    public CompletableFuture<SswCtrl.SswCtrlMessage> status(int channelId) {
        return send(SswCtrl.SswCtrlMessage.newBuilder()
                .setStatusRequest(SswCtrl.StatusRequest.newBuilder().setChannelId(channelId)));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private CompletableFuture<SswCtrl.SswCtrlMessage> send(SswCtrl.SswCtrlMessage.Builder message) {
        return send(id -> message.setRequestId(id).build());
    }

    @Override
    protected SswCtrl.SswCtrlMessage parse(InputStream in) throws IOException {
        return SswCtrl.SswCtrlMessage.parseDelimitedFrom(in);
    }

    @Override
    protected int requestId(SswCtrl.SswCtrlMessage message) {
        return message.getRequestId();
    }

    /** Every status, pushed (request id 0) or answering a request, goes to the listeners. */
    @Override
    protected void received(SswCtrl.SswCtrlMessage message) {
        if (message.hasStatusResponse()) {
            notifyListeners(l -> l.statusChange(message.getStatusResponse()));
        }
    }

    @Override
    protected void linkUp() {
        notifyListeners(StrongSwanEventListener::strongSwanConnect);
    }

    @Override
    protected void linkDown() {
        notifyListeners(StrongSwanEventListener::strongSwanDisconnect);
    }

    private void notifyListeners(Consumer<StrongSwanEventListener> event) {
        events.execute(() -> {
            for (StrongSwanEventListener l : listeners) {
                try {
                    event.accept(l);
                } catch (RuntimeException ex) {
                    logger.error("event listener failed", ex);
                }
            }
        });
    }
}
