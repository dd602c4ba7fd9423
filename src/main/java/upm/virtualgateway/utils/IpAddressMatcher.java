package upm.virtualgateway.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Matches IP addresses against one address or CIDR network, IPv4 or IPv6, for example
 * "127.0.0.1", "10.0.0.0/8", "::1" or "fd00::/8". Only IP literals are accepted, so no name is
 * ever resolved. An IPv4 address never matches an IPv6 network and the other way round, except
 * that an IPv4-mapped IPv6 address ("::ffff:10.1.2.3") counts as IPv4.
 */
public class IpAddressMatcher {

    /**
     * Null for a blank pattern, which matches nothing.
     */
    private final byte[] network;
    private final int prefixLength;

    /**
     * A blank pattern matches nothing, so an empty setting authorizes no one. Anything else that is
     * not an IP literal with an optional prefix length within the address size throws
     * IllegalArgumentException.
     */
    public IpAddressMatcher(String ipAddress) {
        if (ipAddress == null || ipAddress.isBlank()) {
            network = null;
            prefixLength = 0;
            return;
        }
        String address = ipAddress.strip();
        String prefix = null;
        int slash = address.indexOf('/');
        if (slash >= 0) {
            prefix = address.substring(slash + 1);
            address = address.substring(0, slash);
        }
        network = parseLiteral(address);
        if (network == null) {
            throw new IllegalArgumentException("Not an IP address: " + ipAddress);
        }
        if (prefix == null) {
            prefixLength = network.length * 8;
        } else {
            try {
                prefixLength = Integer.parseInt(prefix);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Bad prefix length: " + ipAddress, ex);
            }
            if (prefixLength < 0 || prefixLength > network.length * 8) {
                throw new IllegalArgumentException("Bad prefix length: " + ipAddress);
            }
        }
    }

    /**
     * True when the first prefix-length bits of the address equal those of the network. A value
     * that is not an IP literal does not match.
     */
    public boolean matches(String address) {
        if (network == null || address == null) {
            return false;
        }
        byte[] bytes = parseLiteral(address.strip());
        if (bytes == null || bytes.length != network.length) {
            return false;
        }
        int fullBytes = prefixLength / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (bytes[i] != network[i]) {
                return false;
            }
        }
        int restBits = prefixLength % 8;
        if (restBits == 0) {
            return true;
        }
        int mask = (0xFF << (8 - restBits)) & 0xFF;
        return (bytes[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    /**
     * The address bytes of an IPv4 or IPv6 literal, without any "%scope" suffix or IPv6 brackets,
     * or null when the text is not a literal. IPv4 is parsed here. Text with a colon goes to
     * InetAddress, which reads it as an IPv6 literal or fails, and never looks up a name.
     */
    private static byte[] parseLiteral(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        int scope = text.indexOf('%');
        if (scope >= 0) {
            text = text.substring(0, scope);
        }
        if (text.indexOf(':') >= 0) {
            if (!text.matches("[0-9a-fA-F:.]+")) {
                return null;
            }
            try {
                return InetAddress.getByName(text).getAddress();
            } catch (UnknownHostException ex) {
                return null;
            }
        }
        if (!text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return null;
        }
        byte[] bytes = new byte[4];
        String[] parts = text.split("\\.");
        for (int i = 0; i < 4; i++) {
            int part = Integer.parseInt(parts[i]);
            if (part > 255) {
                return null;
            }
            bytes[i] = (byte) part;
        }
        return bytes;
    }
}
