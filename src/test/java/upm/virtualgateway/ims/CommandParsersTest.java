/*
 * Unit tests pass command strings to the USSD and DTMF parsers, and one XML answer to UssdData,
 * then compare what comes back (USSD code, keep flag, menu items, text) with fixed expected
 * values.
 */
package upm.virtualgateway.ims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import upm.virtualgateway.ims.dtmf.DtmfCommandParser;
import upm.virtualgateway.ims.dtmf.DtmfCommandParser.DigitMenuItem;
import upm.virtualgateway.ims.dtmf.DtmfCommandParser.PauseMenuItem;
import upm.virtualgateway.ims.ussd.UssdCommandParser;
import upm.virtualgateway.ims.ussd.UssdCommandParser.UssdCommand;
import upm.virtualgateway.ims.ussd.UssdData;

/**
 * The command languages that vGate's USSD and DTMF SEND_CALLs are written in.
 */
class CommandParsersTest {

    @Test
    void ussdCommandSplitsCodeKeepFlagAndMenu() {
        // As asserted, a leading k sets keepSessionActive and & separates the code from the menu.
        // p12 becomes pause 1 with text "2", the comma fields 1 and 2 become wait items, the empty
        // field between the two commas adds no item, and p3ppp becomes pause 3 with text "ppp".
        UssdCommand command = UssdCommandParser.parse("k*100#&p12,1,,2p3ppp").orElseThrow();
        assertEquals("*100#", command.ussd());
        assertTrue(command.keepSessionActive());
        assertEquals(List.of(new UssdCommandParser.PauseMenuItem(1, "2"), new UssdCommandParser.WaitMenuItem("1"),
                new UssdCommandParser.WaitMenuItem("2"), new UssdCommandParser.PauseMenuItem(3, "ppp")),
                command.menuItems());

        // Surrounding spaces are trimmed. Without a leading k the session is not kept, and without
        // & the menu list is empty.
        UssdCommand single = UssdCommandParser.parse(" *101# ").orElseThrow();
        assertFalse(single.keepSessionActive());
        assertTrue(single.menuItems().isEmpty());
    }

    @Test
    void ussdPauseWithoutTextDoesNotLendItsLengthToTheNext() {
        // The text-less p1 yields no item, and its length 1 is not carried into the following p2x.
        assertEquals(List.of(new UssdCommandParser.PauseMenuItem(2, "x")),
                UssdCommandParser.parse("*100#&p1p2x").orElseThrow().menuItems());
    }

    @Test
    void ussdAnswerWithoutAStringHasNoText() throws Exception {
        assertNull(UssdData.parse("<ussd-data><error-code>1</error-code></ussd-data>".getBytes()).getUssdString());
    }

    @Test
    void ussdCommandWithoutAMenuTypeOrTextIsRefused() {
        // A menu field with no type letter fails the whole command, and so does a blank string:
        // both give an empty Optional rather than an exception.
        assertTrue(UssdCommandParser.parse("*100#&1").isEmpty());
        assertTrue(UssdCommandParser.parse("  ").isEmpty());
    }

    @Test
    void dtmfCommandMergesPausesAndSkipsUnknownSymbols() {
        // The expected values show how pause symbols add up. pP merges to 11 and the lone trailing
        // P gives 10, so p counts 1 and P counts 10. p,p gives 2, so the comma and the x add
        // nothing.
        assertEquals(List.of(new PauseMenuItem(11), new DigitMenuItem('3'), new PauseMenuItem(2),
                new DigitMenuItem('#'), new PauseMenuItem(10)), DtmfCommandParser.parse("pP3p,p#xP"));
    }
}
