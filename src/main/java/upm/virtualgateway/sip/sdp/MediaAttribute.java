package upm.virtualgateway.sip.sdp;

import java.io.Serializable;

/**
 * One media-level SDP attribute that the converter does not interpret itself, kept verbatim so it
 * can be written back. For "a=sendrecv" the name is "sendrecv" and the value is null.
 */
public class MediaAttribute implements Serializable {
    private static final long serialVersionUID = 2650170453947862203L;

    private final String name;
    private final String value;

    public MediaAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for a property attribute, one without a value.
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "MediaAttribute{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
