/**
 * Stand-in code, shared by the SuMux and strongSwan client replacements: a TCP link speaking
 * length-delimited protobuf messages that carry a request id. start() connects and keeps
 * reconnecting in the background; each request returns a future that the reply with the same
 * request id completes, and that fails when the link is down, goes down or no reply comes in time.
 * Subclasses hear the link going up and down and every message received.
 */
package upm.stubs;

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
import java.util.function.IntFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.protobuf.MessageLite;

public abstract class ProtobufLinkClient<M extends MessageLite> {
    protected final Logger logger = LogManager.getLogger(getClass().getName());

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final long RECONNECT_DELAY_MS = 2000;
    private static final long REQUEST_TIMEOUT_S = 30;

    private final String host;
    private final int port;
    private final String name;
    private final Map<Integer, CompletableFuture<M>> pending = new ConcurrentHashMap<>();
    // Replies complete their futures here, so that callers' stages never run on the reader thread.
    private final ExecutorService completions;
    private int nextRequestId = 1;
    private volatile boolean running;
    private volatile Socket socket;
    private OutputStream out;
    private Thread thread;

    protected ProtobufLinkClient(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.completions = Executors.newCachedThreadPool(daemon(name + "-reply"));
    }

    protected static java.util.concurrent.ThreadFactory daemon(String threadName) {
        return r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        };
    }

    /** Reads one message, null at the end of the stream. */
    protected abstract M parse(InputStream in) throws IOException;

    protected abstract int requestId(M message);

    /** Called for every message received, before it completes the request it answers. */
    protected void received(M message) {
    }

    protected void linkUp() {
    }

    protected void linkDown() {
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, name);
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

    /** Sends the message that the function builds with the request's id. */
    protected synchronized CompletableFuture<M> send(IntFunction<M> message) {
        if (socket == null) {
            return CompletableFuture.failedFuture(new IOException("not connected to " + host + ":" + port));
        }
        final int requestId = nextRequestId++;
        if (nextRequestId <= 0) {
            nextRequestId = 1;
        }
        CompletableFuture<M> future = new CompletableFuture<>();
        pending.put(requestId, future);
        future.orTimeout(REQUEST_TIMEOUT_S, TimeUnit.SECONDS).whenComplete((r, ex) -> pending.remove(requestId));
        try {
            M request = message.apply(requestId);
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
                linkUp();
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
                    linkDown();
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
        M message;
        while ((message = parse(in)) != null) {
            logger.debug("received {}", message);
            received(message);
            // Id 0 marks a message that answers no request.
            if (requestId(message) == 0) {
                continue;
            }
            CompletableFuture<M> future = pending.remove(requestId(message));
            if (future == null) {
                logger.warn("reply to no pending request: {}", message);
                continue;
            }
            final M reply = message;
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
            CompletableFuture<M> future = pending.remove(id);
            if (future != null) {
                completions.execute(
                        () -> future.completeExceptionally(new IOException("link to " + host + ":" + port + " is down")));
            }
        }
    }
}
