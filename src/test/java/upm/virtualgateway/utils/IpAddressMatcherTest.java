/*
 * Unit tests build IpAddressMatcher from single addresses and CIDR networks of both IP families,
 * check which client addresses match, and check that an impossible prefix length is refused.
 */
package upm.virtualgateway.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The entries of authorized_networks, which decide whether a SIP request is served or gets 403.
 */
class IpAddressMatcherTest {

    @Test
    void networksAndAddressesMatchOnlyTheirOwnFamilyAndRange() {
        assertTrue(new IpAddressMatcher("10.1.0.0/16").matches("10.1.255.3"));
        assertFalse(new IpAddressMatcher("10.1.0.0/16").matches("10.2.0.1"));
        // An entry without a prefix matches only that exact address.
        assertTrue(new IpAddressMatcher("127.0.0.1").matches("127.0.0.1"));
        assertFalse(new IpAddressMatcher("127.0.0.1").matches("127.0.0.2"));
        assertTrue(new IpAddressMatcher("fd00::/8").matches("fd12::1"));
        // An IPv4 address never matches an IPv6 network.
        assertFalse(new IpAddressMatcher("fd00::/8").matches("10.0.0.1"));
        // /0 compares no bits, so every IPv4 address matches.
        assertTrue(new IpAddressMatcher("0.0.0.0/0").matches("192.0.2.1"));
    }

    @Test
    void malformedEntryIsRefused() {
        // A prefix of 33 exceeds the 32 bits of an IPv4 address, so the constructor throws.
        assertThrows(IllegalArgumentException.class, () -> new IpAddressMatcher("10.0.0.0/33"));
    }
}
