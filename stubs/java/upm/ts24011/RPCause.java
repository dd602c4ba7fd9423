package upm.ts24011;

import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in replacement for the maker's TS 24.011 library: the RP-Cause element (3GPP TS 24.011
 * 8.2.5.4): a cause value (table 8.4) and an optional diagnostic field.
 */
public class RPCause {

    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(1, "Unassigned (unallocated) number"), Map.entry(8, "Operator determined barring"),
            Map.entry(10, "Call barred"), Map.entry(21, "Short message transfer rejected"),
            Map.entry(22, "Memory capacity exceeded"), Map.entry(27, "Destination out of order"),
            Map.entry(28, "Unidentified subscriber"), Map.entry(29, "Facility rejected"),
            Map.entry(30, "Unknown subscriber"), Map.entry(38, "Network out of order"),
            Map.entry(41, "Temporary failure"), Map.entry(42, "Congestion"),
            Map.entry(47, "Resources unavailable, unspecified"), Map.entry(50, "Requested facility not subscribed"),
            Map.entry(69, "Requested facility not implemented"), Map.entry(81, "Invalid short message transfer reference value"),
            Map.entry(95, "Semantically incorrect message"), Map.entry(96, "Invalid mandatory information"),
            Map.entry(97, "Message type non-existent or not implemented"),
            Map.entry(98, "Message not compatible with short message protocol state"),
            Map.entry(99, "Information element non-existent or not implemented"), Map.entry(111, "Protocol error, unspecified"),
            Map.entry(127, "Interworking, unspecified"));

    private final int value;
    private final byte[] diagnostic;

    public RPCause(int value) {
        this(value, null);
    }

    public RPCause(int value, byte[] diagnostic) {
        this.value = value & 0x7f;
        this.diagnostic = diagnostic;
    }

    /** The cause value, 0..127. */
    public int getValue() {
        return value;
    }

    public byte[] getDiagnostic() {
        return diagnostic;
    }

    @Override
    public String toString() {
        return value + " (" + NAMES.getOrDefault(value, "unknown cause") + ")"
                + (diagnostic != null ? " diagnostic " + HexFormat.of().formatHex(diagnostic) : "");
    }
}
