/*
 * Writes and removes the per-port MM7 settings files under /tmp/upm, one file per port, named by
 * port id. Each file holds four "key: value" lines taken from the Port: proxy, MMSC URL, IMSI and
 * own number. I/O failures are logged and not thrown, so callers carry on.
 */
package upm.virtualgateway.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.virtualgateway.gw.Port;

public class MmsSettings {

    private static final Logger logger = LogManager.getLogger(MmsSettings.class.getName());

    private static final String SETTING_FILE_TEMPLATE = "/tmp/upm/mm7_settings_";

    public static void createSettingsForPort(Port port) {
        File file = new File(SETTING_FILE_TEMPLATE + port.getPortId());
        // Creates /tmp/upm when it is missing, so that opening the stream below can succeed.
        File directory = new File(file.getParentFile().getAbsolutePath());
        directory.mkdirs();
        // FileOutputStream creates the file or truncates an existing one, so earlier settings are
        // replaced.
        try (FileOutputStream fos = new FileOutputStream(file)) {
             file.createNewFile();
             // A null getter value is written as the text "null".
             String s = "mms_proxy: " + port.getMmsProxy() + "\n";
             fos.write(s.getBytes());
             s = "mmsc_url: " + port.getMmsUrl() + "\n";
             fos.write(s.getBytes());
             s = "imsi: " + port.getImsi() + "\n";
             fos.write(s.getBytes());
             s = "msisdn: " + port.getOwnNumber() + "\n";
             fos.write(s.getBytes());
             fos.flush();
        } catch (IOException ex){
            logger.error("Could not create mms settings file: {}", ex.getMessage());
        }
    }

    public static void deleteSettingsForPort(Port port) {
        try {
            File file = new File(SETTING_FILE_TEMPLATE + port.getPortId());
            // A file that is already absent is not an error.
            Files.deleteIfExists(file.toPath());
        } catch (IOException ex){
            logger.error("Could not delete mms settings file: {}", ex.getMessage());
        }
    }

    /**
     * A single try wraps the loop, so the first failing delete stops it and files for the later
     * ports remain.
     */
    public static void deleteSettingsForPorts(List<Port> ports) {
        try {
            for (Port port :ports) {
                File file = new File(SETTING_FILE_TEMPLATE + port.getPortId());
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException ex){
            logger.error("Could not delete mms settings file: {}", ex.getMessage());
        }
    }
}
