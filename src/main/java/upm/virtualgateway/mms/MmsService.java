/*
 * Spring service that exchanges UDP datagrams with the MM7 side. init runs after Configuration is
 * injected. It binds a socket on the configured MMS port, sets the default destination to
 * localhost on the MM7 server port, and creates the receiver thread without starting it, so start
 * must be called later. The receiver decodes each datagram into an MmsServiceEvent and passes the
 * non-null ones to every listener. It also repoints the destination at the sender of the latest
 * datagram, so sendMmsEvent answers whoever spoke last. release stops the loop and closes the
 * shared socket.
 */
package upm.virtualgateway.mms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.virtualgateway.Configuration;

@Service("mms")
@Qualifier("mms")
@DependsOn("configuration")
public class MmsService {

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    private Configuration configuration;

    private volatile boolean running = true;
    /**
     * This one buffer is reused for every receive, and datagrams longer than 256 bytes are
     * truncated to fit.
     */
    private byte[] buf = new byte[256];
    private Thread mmsServiceThread;
    private DatagramSocket socket;
    private SocketAddress socketAddress;
    /**
     * Listeners are invoked on the receiver thread, in the order they were added.
     */
    private List<MmsServiceLisnener> listeners = new ArrayList<>();

    public void addMmsServiceListener(MmsServiceLisnener listener) {
        listeners.add(listener);
    }

    @PostConstruct
    public void init() throws SocketException {
        socket = new DatagramSocket(configuration.getMmsPort());
        socketAddress = new InetSocketAddress("127.0.0.1",
                configuration.getMm7ServerPort());
        logger.debug("Mms server socket started");
        mmsServiceThread = new Thread(() -> {
            while(running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    // Replaces the default localhost address, so later indications go to this
                    // datagram's sender.
                    socketAddress = packet.getSocketAddress();
                    // The whole buffer is passed rather than just the packet length; the parser
                    // reads only fields at fixed offsets.
                    MmsServiceEvent event = MmsServiceEvent.generateEventFromBytes(packet.getData());
                    if (event != null) {
                        logger.debug("Received event {}", event.toString());
                        listeners.forEach(listener -> listener.mmsServiceEvent(event));
                    }
                } catch (Exception ex) {
                    // Any failure is logged and the loop goes on. After release, the socket
                    // exception ends the loop because running is then false.
                    logger.error(ex);
                }
            }
            socket.close();
        }, "MMS status");
    }

    public void sendMmsEvent(MmsIndication mmsIndication){
        logger.debug("Sending mms indication: {}", mmsIndication.toString());
        try {
            // When the socket is closed, nothing is sent and only an error is logged.
            if (!socket.isClosed() && socketAddress != null){
                byte[] payload = mmsIndication.toByteArray();
                DatagramPacket packet = new DatagramPacket(payload, payload.length,
                        socketAddress);
                socket.send(packet);
            } else {
                logger.error("Failed to send mms indication: {}. Address is empty", mmsIndication.toString());
            }
        } catch (IOException e) {
            logger.error("Failed to send mms indication: {}" ,mmsIndication.toString(), e);
        }

    }

    @PreDestroy
    public void release(){
        // Closing the socket ends a receive that is waiting, so the thread ends at once.
        running = false;
        socket.close();
    }

    public void start(){
        // Must follow init, which creates the thread; a second call throws
        // IllegalThreadStateException.
        mmsServiceThread.start();
    }
}
