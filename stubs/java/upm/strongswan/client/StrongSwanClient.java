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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.strongswan.protocol.SswCtrl;

public class StrongSwanClient {
    final Logger logger = LogManager.getLogger(getClass().getName());

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final long RECONNECT_DELAY_MS = 2000;
    private static final long REQUEST_TIMEOUT_S = 30;

    private final String host;
    private final int port;
    private final List<StrongSwanEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, CompletableFuture<SswCtrl.SswCtrlMessage>> pending = new ConcurrentHashMap<>();
    // Replies complete their futures here, so that callers' stages never run on the reader thread.
    private final ExecutorService completions = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ssw-client-reply");
        t.setDaemon(true);
        return t;
    });
    // One thread, so that listeners see the events in the order they came.
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ssw-client-event");
        t.setDaemon(true);
        return t;
    });
    private int nextRequestId = 1;
    private volatile boolean running;
    private volatile Socket socket;
    private OutputStream out;
    private Thread thread;

    public StrongSwanClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void addEventListener(StrongSwanEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "ssw-client");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        closeSocket();
        if (t != null) {
            t.interrupt();
        }
        failPending();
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

    private synchronized CompletableFuture<SswCtrl.SswCtrlMessage> send(SswCtrl.SswCtrlMessage.Builder message) {
        if (socket == null) {
            return CompletableFuture.failedFuture(new IOException("not connected to " + host + ":" + port));
        }
        final int requestId = nextRequestId++;
        if (nextRequestId <= 0) {
            nextRequestId = 1;
        }
        CompletableFuture<SswCtrl.SswCtrlMessage> future = new CompletableFuture<>();
        pending.put(requestId, future);
        future.orTimeout(REQUEST_TIMEOUT_S, TimeUnit.SECONDS).whenComplete((r, ex) -> pending.remove(requestId));
        try {
            SswCtrl.SswCtrlMessage request = message.setRequestId(requestId).build();
            logger.debug("send {}", request);
            request.writeDelimitedTo(out);
            out.flush();
        } catch (IOException ex) {
            logger.warn("send to {}:{} failed: {}", host, port, ex.getMessage());
            future.completeExceptionally(ex);
            closeSocket();
        }
        return future;
    }

    private void run() {
        boolean reported = false;
        while (running) {
            Socket s = new Socket();
            boolean up = false;
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                InputStream in = s.getInputStream();
                synchronized (this) {
                    if (!running) {
                        s.close();
                        break;
                    }
                    out = s.getOutputStream();
                    socket = s;
                }
                up = true;
                reported = false;
                logger.info("connected to {}:{}", host, port);
                notifyListeners(StrongSwanEventListener::strongSwanConnect);
                readLoop(in);
                if (running) {
                    logger.warn("disconnected from {}:{}", host, port);
                }
            } catch (IOException ex) {
                if (up && running) {
                    logger.warn("disconnected from {}:{}: {}", host, port, ex.getMessage());
                } else if (!reported && running) {
                    logger.warn("cannot connect to {}:{}: {}, retrying", host, port, ex.getMessage());
                    reported = true;
                }
            } finally {
                synchronized (this) {
                    if (socket == s) {
                        socket = null;
                        out = null;
                    }
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                failPending();
                if (up) {
                    notifyListeners(StrongSwanEventListener::strongSwanDisconnect);
                }
            }
            if (running) {
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    private void readLoop(InputStream in) throws IOException {
        SswCtrl.SswCtrlMessage message;
        while ((message = SswCtrl.SswCtrlMessage.parseDelimitedFrom(in)) != null) {
            logger.debug("received {}", message);
            final SswCtrl.SswCtrlMessage reply = message;
            // Every status, pushed or answering a request, goes to the listeners.
            if (reply.hasStatusResponse()) {
                notifyListeners(l -> l.statusChange(reply.getStatusResponse()));
            }
            if (reply.getRequestId() == 0) {
                continue;
            }
            CompletableFuture<SswCtrl.SswCtrlMessage> future = pending.remove(reply.getRequestId());
            if (future == null) {
                logger.warn("reply to no pending request: {}", reply);
                continue;
            }
            completions.execute(() -> future.complete(reply));
        }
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

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void failPending() {
        for (Integer id : pending.keySet()) {
            CompletableFuture<SswCtrl.SswCtrlMessage> future = pending.remove(id);
            if (future != null) {
                completions.execute(
                        () -> future.completeExceptionally(new IOException("link to " + host + ":" + port + " is down")));
            }
        }
    }
}
