package upm.virtualgateway.ims.dtmf;

import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A parser for the DTMF command string.
 *
 * This class provides a parser for DTMF command strings, which can be used to
 * convert a DTMF command string into a list of DTMF commands that can be
 * executed by a DTMF device.
 *
 */
public class DtmfCommandParser {

    private static final Logger logger = LogManager.getLogger(DtmfCommandParser.class.getName());

    /**
     * Marker type with no methods. Items are either a digit or a pause.
     */
    public interface DtmfMenuItem {

    }

    public record DigitMenuItem(char digit) implements DtmfMenuItem {

    }

    public record PauseMenuItem(int pause) implements DtmfMenuItem {

    }

    /**
     * Parses a DTMF command string and returns a list of DTMF commands.
     *
     * The DTMF command string can contain DTMF digits (0-9, *, #) and the
     * pause characters p and P. Consecutive pause characters are merged into
     * one pause before the next digit.
     *
     * p adds one pause unit. P adds ten pause units. Other characters are
     * logged and skipped.
     *
     * @param dtmfCommand DTMF command
     * @return A list of DTMF commands that can be executed by a DTMF device.
     */
    public static LinkedList<DtmfMenuItem> parse(String dtmfCommand) {

        // Pause units collected since the last digit. Reset to zero each time a pause item is
        // emitted.
        int waitTime = 0;

        LinkedList<DtmfMenuItem> dtmfMenu = new LinkedList<>();

        // iterate over each character in the DTMF command string
        for (char c : dtmfCommand.toCharArray()) {
            switch (c) {
                case 'p' ->
                    waitTime++;
                case 'P' ->
                    waitTime += 10;
                case '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' -> {
                    if (waitTime > 0) {
                        dtmfMenu.add(new PauseMenuItem(waitTime));
                        waitTime = 0;
                    }
                    dtmfMenu.add(new DigitMenuItem(c));
                }
                // Skipped symbols do not reset waitTime, so "p,p1" still yields Pause(2) before
                // Digit(1).
                default ->
                    logger.warn("Unsupported command symbol: {}", c);
            }

        }

        // Trailing pauses become the last item, e.g. "1pp" ends with Pause(2).
        if (waitTime > 0) {
            dtmfMenu.add(new PauseMenuItem(waitTime));
        }

        return dtmfMenu;
    }

    /**
     * Prints the parsed items of a sample command containing every supported symbol.
     */
    public static void main(String[] args) {

        String command = "ppP34PP1p2p3p4P*#";
        LinkedList<DtmfMenuItem> result = parse(command);
        System.out.println(result);
    }
}
