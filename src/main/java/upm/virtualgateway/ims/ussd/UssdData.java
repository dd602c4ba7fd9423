package upm.virtualgateway.ims.ussd;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;

/**
 * Jackson XML binding for the ussd-data body shown below. language has no annotation, so it maps
 * to a "language" element and stays "en" when absent on input.
 */
@JacksonXmlRootElement(localName = "ussd-data")
public class UssdData {

    /*
        <?xml version="1.0" encoding="UTF-8" standalone="no"?>
        <ussd-data>
            <language>en</language>
            <ussd-string>%@%test ussd 1
        .2.3.4.</ussd-string>
            <error-code>0</error-code>
        </ussd-data>
     */

    private String language = "en";
    @JacksonXmlProperty(localName = "ussd-string")
    private String ussdString;
    @JacksonXmlProperty(localName = "error-code")
    private Integer errorCode;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUssdString() {
        return ussdString;
    }

    public void setUssdString(String ussdString) {
        this.ussdString = ussdString;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String toXml() throws JsonProcessingException {
        XmlMapper mapper = new XmlMapper();
        // Output starts with an XML declaration, matching the sample.
        mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
        return mapper.writeValueAsString(this);
    }
    public static UssdData parse(byte[] data) throws IOException {
        XmlMapper mapper = new XmlMapper();
        // Unknown elements are ignored so extra fields do not fail parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        UssdData ussdData = mapper.readValue(data, UssdData.class);
        // Prefix the parsed USSD string with the %@% marker; a body without one keeps it null
        if (ussdData.getUssdString() != null) {
            ussdData.setUssdString("%@%"+ussdData.getUssdString());
        }
        // A returned ussdString starts with the marker, and toXml does not remove it, so feeding
        // toXml output back into parse adds it a second time.
        return ussdData;
    }

}
