/*
 * Loads operator settings at startup from every .cfg file in the configured directory. Each file
 * is read as Java properties, and its "lain" property lists one or more names. Every name gets its
 * own OperatorSettings object with identical values, and these are stored in a map.
 * getOperatorSettings looks a name up and returns an empty Optional when the name is not present.
 * A name that appears in more than one file keeps the values of whichever file is read last, and
 * the set gives no order. Any read error or unparsable number escapes init and makes bean creation
 * fail.
 */
package upm.virtualgateway.operator;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.virtualgateway.Configuration;

@Service("operator_configuration")
@Qualifier("operator_configuration")
@DependsOn("configuration")
public class OperatorConfiguration {

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private static final String ENTITLEMENT_URL = "entitlement_url";
    private static final String ENTITLEMENT_TYPE = "entitlement_type";
    private static final String ENTITLEMENT_VARIATION = "entitlement_variation";
    private static final String IMS_APN = "ims_apn";
    private static final String MMS_APN = "mms_apn";
    private static final String IMPU_TYPE = "impu_type";
    private static final String MSISDN_PREFIX = "msisdn_prefix";
    private static final String NUMBER_OF_CALLS_ON_PORT = "number_of_calls_on_port";
    private static final String NUMBER_OF_IN_CALLS_ON_PORT = "number_of_in_calls_on_port";
    private static final String USE_NETWORK_INFORMATION_HEADERS = "use_network_information_headers";
    private static final String USER_AGENT = "user_agent";
    private static final String SKIP_UNSECURE_REGISTER = "skip_unsecure_register";

    @Autowired
    private Configuration configuration;

    /**
     * Filled only by init and read afterwards through getOperatorSettings.
     */
    private Map<String, OperatorSettings> operatorSettingsMap = new HashMap<>();

    public Optional<OperatorSettings> getOperatorSettings(String lain) {
        // A null or unknown name yields an empty Optional.
        return Optional.ofNullable(operatorSettingsMap.get(lain));
    }

    @PostConstruct
    public void init() throws IOException {
        String operatorDir = configuration.getOperatorSettings();

        Set<Path> files = getOperatorFiles(operatorDir);

        for (Path operatorSettingFilePath : files) {
            Properties properties = new Properties();

            try (FileInputStream inputStream = new FileInputStream(operatorSettingFilePath.toFile())) {
                properties.load(inputStream);
            }

            // A file without a lain property yields null here, and the trim below then throws
            // NullPointerException. An empty value produces one entry with an empty name.
            String lain = properties.getProperty("lain");

            // Names are split on commas and the spaces around them, so "a, b" registers "a" and
            // "b".
            String[] split = lain.trim().split("\\s*,\\s*");

            for (String lainName : split) {

                OperatorSettings operatorSettings = new OperatorSettings();

                operatorSettings.setLain(lainName);
                // Keys that are missing and have no default, such as the entitlement and APN keys,
                // are stored as null.
                operatorSettings.setEntitlementType(properties.getProperty(ENTITLEMENT_TYPE));
                operatorSettings.setEntitlementVariation(properties.getProperty(ENTITLEMENT_VARIATION));
                operatorSettings.setEntitlementUrl(properties.getProperty(ENTITLEMENT_URL));
                operatorSettings.setMsisdnPrefix(properties.getProperty(MSISDN_PREFIX));
                operatorSettings.setImsApn(properties.getProperty(IMS_APN));
                operatorSettings.setMmsApn(properties.getProperty(MMS_APN));
                // Without an impu_type key, the impu type defaults to IMPU_TYPE_IMSI.
                operatorSettings.setImpuType(properties.getProperty(IMPU_TYPE, OperatorSettings.IMPU_TYPE_IMSI));
                // Both call counts default to "1". A value that is not an integer, such as "two",
                // throws NumberFormatException and aborts init.
                operatorSettings.setNumberOfCallsOnPort(Integer.parseInt(properties.getProperty(NUMBER_OF_CALLS_ON_PORT, OperatorSettings.NUMBER_OF_CALLS_ON_PORT_DEFAULT)));
                operatorSettings.setNumberOfInCallsOnPort(Integer.parseInt(properties.getProperty(NUMBER_OF_IN_CALLS_ON_PORT, OperatorSettings.NUMBER_OF_CALLS_ON_PORT_DEFAULT)));
                // parseBoolean returns true only for "true" in any case; for example, "yes" gives
                // false.
                operatorSettings.setUseNetworkInformationHeaders(Boolean.parseBoolean(properties.getProperty(USE_NETWORK_INFORMATION_HEADERS, OperatorSettings.USE_NETWORK_INFORMATION_HEADERS_DEFAULT)));
                operatorSettings.setUserAgent(properties.getProperty(USER_AGENT, OperatorSettings.USER_AGENT_DEFAULT));
                operatorSettings.setSkipUnsecureRegister(Boolean.parseBoolean(properties.getProperty(SKIP_UNSECURE_REGISTER, OperatorSettings.SKIP_UNSECURE_REGISTER_DEFAULT)));

                logger.debug("Added {} operator configuration {}", lainName, operatorSettings.toString());

                operatorSettingsMap.put(lainName, operatorSettings);
            }
        }
    }

    /**
     * Lists only the top level of the directory and keeps regular entries whose names end in
     * ".cfg". A missing directory throws NoSuchFileException.
     */
    private Set<Path> getOperatorFiles(String dir) throws IOException {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> stream = Files.list(Paths.get(dir))) {
            return stream
                    .filter(file -> !Files.isDirectory(file))
                    .filter(file -> file.getFileName().toString().endsWith(".cfg"))
                    .collect(Collectors.toSet());
        }
    }
}
