/*
 * Turns a USSD command string into a UssdCommand. An optional leading 'k' asks to keep the session
 * open, the text before the first '&' is the USSD code, and the text after it becomes wait and
 * pause menu items. parse does the top-level split and passes the menu text to
 * parseUssdCommandMenu, which reads it one character at a time and calls saveMenuItem for each
 * finished item. Any exception is logged and becomes an empty Optional.
 */
package upm.virtualgateway.ims.ussd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

public class UssdCommandParser {

    private static final Logger logger = LogManager.getLogger(UssdCommandParser.class.getName());

    public interface UssdMenuItem {
        String menu();
    }

    public record WaitMenuItem (String menu) implements UssdMenuItem {};
    /**
     * pause holds the single digit read after 'p', from 0 to 9.
     */
    public record PauseMenuItem (int pause, String menu) implements UssdMenuItem {};

    public record UssdCommand(String ussd, List<UssdMenuItem> menuItems, boolean keepSessionActive) {}

    public static Optional<UssdCommand> parse(String ussdCommandStr) {
        if(Strings.isBlank(ussdCommandStr)) {
            return Optional.empty();
        }
        // k*100# - keep session active
        // *100# - stop session after this command
        // Menu items follow the first '&': ',' starts a wait item, 'p' plus a digit starts a pause item
        try {
            ussdCommandStr = ussdCommandStr.strip();
            // charAt(0) cannot fail because blank input was rejected above, so the stripped string
            // has at least one character.
            boolean keepSessionActive = ussdCommandStr.charAt(0)=='k';

            // The -1 limit keeps trailing empty pieces, so "*100#&" gives an empty menu text and
            // no items.
            String[] parts = ussdCommandStr.split("&", -1);
            String ussd = parts[0];
            if(keepSessionActive) {
                ussd=ussd.substring(1);
            }

            List<UssdMenuItem> menuItems = List.of();
            if(parts.length>1) {
                parts = Arrays.copyOfRange(parts, 1, parts.length);
                // Later pieces are joined back with '&', so only the first '&' separates code from
                // menu; "*1#&,a&b" gives the menu ",a&b".
                String menu = String.join("&", parts);
                menuItems = parseUssdCommandMenu(menu);
            }
            return Optional.of(new UssdCommand(ussd, menuItems, keepSessionActive)) ;
        } catch (Exception ex) {
            logger.error("Cannot parse ussd command: {}", ussdCommandStr);
        }
        return Optional.empty();
    }

    private static List<UssdMenuItem> parseUssdCommandMenu(String ussdCommandMenu) {
        // '-' means no item has started yet; an ordinary character in that state throws.
        char menuType = '-';
        Integer waitTime = null;
        StringBuilder menuStr = new StringBuilder();

        ArrayList<UssdMenuItem> ussdMenu = new ArrayList<>();

        char[] chars = ussdCommandMenu.toCharArray();
        for (int i=0; i < ussdCommandMenu.length(); i++) {
            char c = chars[i];
            switch (c) {
                // A ',' closes the current item if it has text and opens a wait item; an item with
                // no text is dropped, so ",,1" yields one WaitMenuItem("1").
                case ',' -> {
                    if(!menuStr.isEmpty()) {
                        saveMenuItem(ussdMenu, menuType, menuStr.toString(), waitTime);
                        waitTime = null;
                        menuStr = new StringBuilder();
                    }
                    menuType = c;
                }
                case 'p'-> {
                    // 'p' opens a pause only when a digit follows; otherwise it is plain text, so
                    // "pf" stays in the current item.
                    if((i+1<chars.length) && Character.isDigit(chars[i+1])) {
                        if(!menuStr.isEmpty()) {
                            saveMenuItem(ussdMenu, menuType, menuStr.toString(), waitTime);
                            menuStr = new StringBuilder();
                        }
                        // Each pause reads its own digit, even when the one before had no text.
                        waitTime = null;
                        menuType = c;
                    } else {
                        menuStr.append(c);
                    }
                }
                default -> {
                    switch(menuType) {
                        case '-' -> throw new RuntimeException("No menu type.");
                        case ',' -> menuStr.append(c);
                        // The first character after 'p' is always the checked digit and becomes
                        // waitTime; later ones are text, so "p12" gives pause 1 with text "2",
                        // while "p3" alone gives no item.
                        case 'p' -> {
                            if(waitTime == null) {
                                waitTime = Integer.parseInt(String.valueOf(c));
                            } else {
                                menuStr.append(c);
                            }
                        }
                    }
                }
            }
        }

        if(!menuStr.isEmpty()) {
            saveMenuItem(ussdMenu, menuType, menuStr.toString(), waitTime);
        }

        return ussdMenu;
    }

    /**
     * Type '-' throws here, for example for a lone "p" with no digit after it.
     */
    private static void saveMenuItem(List<UssdMenuItem> ussdMenu, char menuType, String menuText, Integer waitTime) {
        switch(menuType) {
            case ',' -> ussdMenu.add(new WaitMenuItem(menuText));
            case 'p' -> ussdMenu.add(new PauseMenuItem(waitTime, menuText));
            default -> throw new RuntimeException("No menu type.");
        }
    }

    /**
     * Parses a fixed sample and prints the resulting Optional.
     */
    public static void main(String[] args) {
        String command = "k*100#&p12,1,2,3p1234p3ppp,Zhopap4spdpf";

        var result = UssdCommandParser.parse(command);
        System.out.println(result);
    }
}
