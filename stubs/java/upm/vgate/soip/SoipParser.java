package upm.vgate.soip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import upm.vgate.soip.message.SoipMessage;

/**
 * Stand-in replacement for the SOIP library (vGate link): reads exactly one message in the
 * SoipGenerator format from a stream. An end of stream or a read failure is an IOException (an
 * EOFException when the peer closed); a frame that does not decode is a SoipParseException, after
 * the whole frame has been consumed.
 */
public final class SoipParser {

    /** Upper bound of a frame body, so that a corrupt length cannot allocate without limit. */
    private static final int MAX_LENGTH = 16 * 1024 * 1024;

    public static class SoipParseException extends Exception {
        private SoipParseException(String message) {
            super(message);
        }

        private SoipParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private SoipParser() {
    }

    public static SoipMessage parse(DataInputStream in) throws IOException, SoipParseException {
        int typeValue = in.readUnsignedShort();
        int length = in.readInt();
        if (length < 0 || length > MAX_LENGTH) {
            throw new SoipParseException("Bad SOIP frame length " + length + " (type " + typeValue + ")");
        }
        byte[] body = new byte[length];
        in.readFully(body);

        SoipConstants.MessageType type = SoipConstants.MessageType.valueOf(typeValue);
        if (type == null) {
            throw new SoipParseException(String.format("Unknown SOIP message type 0x%04X", typeValue));
        }
        DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body));
        try {
            SoipMessage message = type.getMessageClass().getDeclaredConstructor().newInstance();
            message.setTag(readString(bodyIn));
            for (Field field : SoipFields.of(message.getClass())) {
                field.set(message, readValue(bodyIn, field.getType()));
            }
            if (bodyIn.available() > 0) {
                throw new SoipParseException(bodyIn.available() + " bytes left over in " + type);
            }
            return message;
        } catch (EOFException ex) {
            throw new SoipParseException("SOIP frame too short for " + type, ex);
        } catch (ReflectiveOperationException | IllegalArgumentException | IOException ex) {
            throw new SoipParseException("Cannot decode " + type, ex);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(DataInputStream in, Class<?> type) throws IOException, SoipParseException {
        if (type == int.class) {
            return in.readInt();
        } else if (type == short.class) {
            return in.readShort();
        } else if (type == byte.class) {
            return in.readByte();
        } else if (type == boolean.class) {
            return in.readBoolean();
        } else if (type == long.class) {
            return in.readLong();
        } else if (type == String.class) {
            return readString(in);
        } else if (type == byte[].class) {
            int length = in.readInt();
            if (length == -1) {
                return null;
            }
            if (length < 0 || length > in.available()) {
                throw new SoipParseException("Bad byte array length " + length);
            }
            return in.readNBytes(length);
        } else if (type.isEnum()) {
            String name = readString(in);
            return name == null ? null : Enum.valueOf((Class<? extends Enum>) type, name);
        }
        throw new SoipParseException("Unsupported field type " + type.getName());
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        if (length == 0xFFFF) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
