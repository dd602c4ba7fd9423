package upm.stubs.vgate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import upm.vgate.soip.SoipConstants.MessageType;
import upm.vgate.soip.SoipFields;
import upm.vgate.soip.SoipGenerator;
import upm.vgate.soip.SoipParser;
import upm.vgate.soip.message.SoipMessage;

/**
 * Stand-in for vGate, the central manager, on the SOIP link (stand-in format of upm.vgate.soip).
 * It listens on vgate.host:vgate.port for the link the gateway opens (indications), connects to
 * the gateway's igate.host:igate.port (requests out, confirmations and MMS indications back), and
 * prints every message it receives. Requests come as text lines from the file given as argument
 * or from stdin, one a line: {@code TYPE name=value ...} where TYPE is a message type with or
 * without its _REQUEST suffix and the names are the message's fields (case-insensitive; values
 * with spaces in double quotes; byte arrays as UTF-8 text or 0x-hex; tag=... sets the tag).
 * {@code sleep N} waits N seconds, {@code exit} ends the program, # starts a comment. When the
 * input ends the stand-in keeps printing what arrives until it is stopped.
 * Properties: vgate.host (127.0.0.1), vgate.port (57342), igate.host (127.0.0.1), igate.port
 * (57343), vgate.bind (local address of the igate connection, default vgate.host; another
 * loopback address such as 127.0.0.2 makes the gateway answer WRONG_VGATE_INDICATION), vgate.tag.
 */
public class VGateStandIn {

    private final String vgateHost = System.getProperty("vgate.host", "127.0.0.1");
    private final int vgatePort = Integer.getInteger("vgate.port", 57342);
    private final String igateHost = System.getProperty("igate.host", "127.0.0.1");
    private final int igatePort = Integer.getInteger("igate.port", 57343);
    private final String bindHost = System.getProperty("vgate.bind", vgateHost);
    private final String tag = System.getProperty("vgate.tag", "VGATE");

    private Socket igateSocket;

    public static void main(String[] args) throws Exception {
        VGateStandIn standIn = new VGateStandIn();
        standIn.listen();
        Reader input = args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        try (BufferedReader reader = new BufferedReader(input)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("exit")) {
                    System.exit(0);
                }
                try {
                    standIn.execute(line);
                } catch (Exception ex) {
                    print("!! " + line + ": " + ex);
                }
            }
        }
        print("input ended; still printing what arrives");
        Thread.currentThread().join();
    }

    private static void print(String text) {
        System.out.println(LocalTime.now() + " " + text);
    }

    /** Accepts the gateway's client link (there is one at a time, but any number is printed). */
    private void listen() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(vgateHost), vgatePort));
        print("listening on " + vgateHost + ":" + vgatePort + " for the gateway's link");
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    print("gateway link from " + socket.getRemoteSocketAddress());
                    startReader(socket, "vgate");
                } catch (IOException ex) {
                    print("!! accept: " + ex);
                    return;
                }
            }
        }, "vgate accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void startReader(Socket socket, String link) {
        Thread reader = new Thread(() -> {
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    print("[" + link + "] <- " + SoipParser.parse(in));
                }
            } catch (EOFException ex) {
                print("[" + link + "] closed by the gateway");
            } catch (IOException | SoipParser.SoipParseException ex) {
                print("[" + link + "] !! " + ex);
            }
        }, link + " reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void execute(String line) throws Exception {
        List<String> tokens = tokenize(line);
        if (tokens.get(0).equals("sleep")) {
            Thread.sleep((long) (Double.parseDouble(tokens.get(1)) * 1000));
            return;
        }
        SoipMessage message = build(tokens);
        byte[] bytes = SoipGenerator.generateBytes(message);
        Socket socket = igateSocket();
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException ex) {
            // The gateway closed the link: send again over a new one.
            socket.close();
            socket = igateSocket();
            socket.getOutputStream().write(bytes);
        }
        print("[igate] -> " + message);
    }

    /** The request link to the gateway, (re)connected with one attempt a second until it is up. */
    private Socket igateSocket() throws InterruptedException {
        boolean waiting = false;
        while (igateSocket == null || igateSocket.isClosed()) {
            Socket socket = new Socket();
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByName(bindHost), 0));
                socket.connect(new InetSocketAddress(InetAddress.getByName(igateHost), igatePort));
                socket.setTcpNoDelay(true);
                print("connected to the gateway at " + igateHost + ":" + igatePort + " from " + bindHost);
                igateSocket = socket;
                startReader(socket, "igate");
            } catch (IOException ex) {
                closeQuietly(socket);
                if (!waiting) {
                    print("waiting for the gateway at " + igateHost + ":" + igatePort + " (" + ex.getMessage() + ")");
                    waiting = true;
                }
                Thread.sleep(1000);
            }
        }
        return igateSocket;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            // nothing to do
        }
    }

    /** TYPE name=value ...: the message of that type with the named fields set from the text. */
    private SoipMessage build(List<String> tokens) throws Exception {
        String typeName = tokens.get(0).toUpperCase(Locale.ROOT);
        MessageType type = null;
        for (MessageType t : MessageType.values()) {
            if (t.name().equals(typeName) || t.name().equals(typeName + "_REQUEST")) {
                type = t;
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("unknown message type " + tokens.get(0));
        }
        SoipMessage message = type.getMessageClass().getDeclaredConstructor().newInstance();
        message.setTag(tag);
        for (String token : tokens.subList(1, tokens.size())) {
            int eq = token.indexOf('=');
            if (eq < 1) {
                throw new IllegalArgumentException("expected name=value: " + token);
            }
            String name = token.substring(0, eq);
            String value = token.substring(eq + 1);
            if (name.equalsIgnoreCase("tag")) {
                message.setTag(value);
                continue;
            }
            Field field = SoipFields.of(message.getClass()).stream()
                    .filter(f -> f.getName().equalsIgnoreCase(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no field " + name + " in " + tokens.get(0)));
            field.set(message, convert(field.getType(), value));
        }
        return message;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String value) {
        if (type == int.class) {
            return Long.decode(value).intValue();
        } else if (type == short.class) {
            return Integer.decode(value).shortValue();
        } else if (type == byte.class) {
            return Integer.decode(value).byteValue();
        } else if (type == long.class) {
            return Long.decode(value);
        } else if (type == boolean.class) {
            return value.equalsIgnoreCase("true") || value.equals("1");
        } else if (type == String.class) {
            return value;
        } else if (type == byte[].class) {
            return value.startsWith("0x") ? HexFormat.of().parseHex(value.substring(2))
                    : value.getBytes(StandardCharsets.UTF_8);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, value.toUpperCase(Locale.ROOT));
        }
        throw new IllegalArgumentException("unsupported field type " + type.getName());
    }

    /** Splits at spaces outside double quotes; the quotes are dropped. */
    static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    any = false;
                }
            } else {
                current.append(c);
                any = true;
            }
        }
        if (any) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
