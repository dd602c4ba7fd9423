package upm.vgate.soip.message;

import java.lang.reflect.Field;
import java.util.HexFormat;

import upm.vgate.soip.SoipConstants;
import upm.vgate.soip.SoipFields;

/**
 * Stand-in replacement for the SOIP library (vGate link): base of every message. The type comes
 * from the class (SoipConstants.MessageType), the tag travels in the frame header, and the fields
 * of the subclasses are the message body (see SoipFields).
 */
public abstract class SoipMessage {

    private String tag;

    public int getType() {
        return SoipConstants.MessageType.of(getClass()).getValue();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The type name, the tag and every field as name=value; byte arrays in hex (0x...).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(SoipConstants.MessageType.of(getClass()).name());
        sb.append(" tag=").append(tag);
        for (Field field : SoipFields.of(getClass())) {
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException ex) {
                value = "?";
            }
            if (value instanceof byte[] bytes) {
                value = "0x" + HexFormat.of().formatHex(bytes);
            }
            sb.append(' ').append(field.getName()).append('=').append(value);
        }
        return sb.toString();
    }
}
