/**
 * Stand-in replacement for the SuMux client library: a TCP client to a SIM unit multiplexer that
 * speaks length-delimited SumuxApi messages. start() connects and keeps reconnecting in the
 * background; each request returns a future that the reply with the same request id completes,
 * and that fails when the link is down, goes down or no reply comes in time.
 */
package upm.sumux.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.protobuf.ByteString;

import upm.sumux.protocol.SumuxApi;

public class SuMuxClient {
    final Logger logger = LogManager.getLogger(getClass().getName());

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final long RECONNECT_DELAY_MS = 2000;
    private static final long REQUEST_TIMEOUT_S = 30;

    private final String host;
    private final int port;
    private final Map<Integer, CompletableFuture<SumuxApi.SumuxMessage>> pending = new ConcurrentHashMap<>();
    // Replies complete their futures here, so that callers' stages never run on the reader thread.
    private final ExecutorService completions = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sumux-client-reply");
        t.setDaemon(true);
        return t;
    });
    private int nextRequestId = 1;
    private volatile boolean running;
    private volatile Socket socket;
    private OutputStream out;
    private Thread thread;

    public SuMuxClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "sumux-client");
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

    public CompletableFuture<SumuxApi.SumuxMessage> createSession(String ip, int port, int card, int position) {
        return send(SumuxApi.SumuxMessage.newBuilder().setCreateSessionRequest(SumuxApi.CreateSessionRequest
                .newBuilder().setIp(ip).setPort(port).setCard(card).setPosition(position)));
    }

    public CompletableFuture<SumuxApi.SumuxMessage> closeSession(int sessionId) {
        return send(SumuxApi.SumuxMessage.newBuilder()
                .setCloseSessionRequest(SumuxApi.CloseSessionRequest.newBuilder().setSessionId(sessionId)));
    }

    public CompletableFuture<SumuxApi.SumuxMessage> getImsParams(int sessionId) {
        return send(SumuxApi.SumuxMessage.newBuilder()
                .setGetImsRequest(SumuxApi.SimGetImsParamsRequest.newBuilder().setSessionId(sessionId)));
    }

    public CompletableFuture<SumuxApi.SumuxMessage> authenticate(int sessionId, int application, byte[] data) {
        return send(SumuxApi.SumuxMessage.newBuilder().setAuthenticateRequest(SumuxApi.AuthenticateRequest
                .newBuilder().setSessionId(sessionId).setApplication(application).setData(ByteString.copyFrom(data))));
    }

    private synchronized CompletableFuture<SumuxApi.SumuxMessage> send(SumuxApi.SumuxMessage.Builder message) {
        if (socket == null) {
            return CompletableFuture.failedFuture(new IOException("not connected to " + host + ":" + port));
        }
        final int requestId = nextRequestId++;
        if (nextRequestId <= 0) {
            nextRequestId = 1;
        }
        CompletableFuture<SumuxApi.SumuxMessage> future = new CompletableFuture<>();
        pending.put(requestId, future);
        future.orTimeout(REQUEST_TIMEOUT_S, TimeUnit.SECONDS).whenComplete((r, ex) -> pending.remove(requestId));
        try {
            SumuxApi.SumuxMessage request = message.setRequestId(requestId).build();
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
        SumuxApi.SumuxMessage message;
        while ((message = SumuxApi.SumuxMessage.parseDelimitedFrom(in)) != null) {
            logger.debug("received {}", message);
            CompletableFuture<SumuxApi.SumuxMessage> future = pending.remove(message.getRequestId());
            if (future == null) {
                logger.warn("reply to no pending request: {}", message);
                continue;
            }
            final SumuxApi.SumuxMessage reply = message;
            completions.execute(() -> future.complete(reply));
        }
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
            CompletableFuture<SumuxApi.SumuxMessage> future = pending.remove(id);
            if (future != null) {
                completions.execute(
                        () -> future.completeExceptionally(new IOException("link to " + host + ":" + port + " is down")));
            }
        }
    }
}
