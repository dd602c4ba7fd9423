/*
 * Unit tests build Ports from a LAIN, an IMSI and an own number, then check the IMS domain, IMPI
 * and IMPU list that SuMuxService derives from them. They include a blank own number and a LAIN
 * too short to yield a domain.
 */
package upm.virtualgateway.sumux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import upm.virtualgateway.gw.Port;

/**
 * The IMS identities a SIM without an ISIM registers with.
 */
class SuMuxIdentitiesTest {

    /**
     * Index 0 is arbitrary here; only the three identity fields feed the SuMuxService methods.
     */
    private static Port port(String lain, String imsi, String ownNumber) {
        Port port = new Port(0);
        port.setLain(lain);
        port.setImsi(imsi);
        port.setOwnNumber(ownNumber);
        return port;
    }

    @Test
    void identitiesComeFromImsiOwnNumberAndLain() {
        // The five-digit LAIN 25002 splits into MCC 250 and MNC 02, and the domain pads the MNC to
        // three digits: mnc002.
        Port twoDigitMnc = port("25002", "250020000000001", "79001234567");
        assertEquals("ims.mnc002.mcc250.3gppnetwork.org", SuMuxService.generateDomain(twoDigitMnc));
        assertEquals("250020000000001@ims.mnc002.mcc250.3gppnetwork.org", SuMuxService.generateImpi(twoDigitMnc));
        // The IMSI-based IMPU comes first, then the own number prefixed with +.
        assertEquals(List.of("sip:250020000000001@ims.mnc002.mcc250.3gppnetwork.org",
                "sip:+79001234567@ims.mnc002.mcc250.3gppnetwork.org"), SuMuxService.generateImpuList(twoDigitMnc));
        // With a six-digit LAIN, 310260, the MNC is the three digits 260.
        assertEquals("ims.mnc260.mcc310.3gppnetwork.org",
                SuMuxService.generateDomain(port("310260", "310260000000001", " ")));
        // A blank own number adds no IMPU, leaving only the IMSI one.
        assertEquals(1, SuMuxService.generateImpuList(port("310260", "310260000000001", " ")).size());
    }

    @Test
    void shortLainGivesNoDomainAndNoImpu() {
        // A four-digit LAIN yields no domain, so there is no IMPU either.
        Port port = port("2500", "250020000000001", "79001234567");
        assertNull(SuMuxService.generateDomain(port));
        assertTrue(SuMuxService.generateImpuList(port).isEmpty());
    }
}
