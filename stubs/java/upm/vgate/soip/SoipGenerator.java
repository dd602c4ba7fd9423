package upm.vgate.soip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import upm.vgate.soip.message.SoipMessage;

/**
 * Stand-in replacement for the SOIP library (vGate link): encodes one message, big-endian.
 * Frame: type (2 bytes), length (4 bytes, the number of bytes after it), tag (string), then the
 * fields in SoipFields order. Strings: 2-byte length (0xFFFF for null) and UTF-8; byte arrays:
 * 4-byte length (-1 for null) and the bytes; enums: the constant's name as a string. Each frame stands alone, so the bytes can be
 * written to a socket as they are.
 */
public final class SoipGenerator {

    public static class SoipGeneratorException extends Exception {
        private SoipGeneratorException(String message) {
            super(message);
        }

        private SoipGeneratorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private SoipGenerator() {
    }

    public static byte[] generateBytes(SoipMessage message) throws SoipGeneratorException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            writeString(out, message.getTag());
            for (Field field : SoipFields.of(message.getClass())) {
                writeValue(out, field.getType(), field.get(message), field.getName());
            }
            out.flush();

            ByteArrayOutputStream frame = new ByteArrayOutputStream(body.size() + 6);
            DataOutputStream header = new DataOutputStream(frame);
            header.writeShort(message.getType());
            header.writeInt(body.size());
            body.writeTo(frame);
            return frame.toByteArray();
        } catch (IOException | IllegalAccessException | IllegalArgumentException ex) {
            throw new SoipGeneratorException("Cannot encode " + message.getClass().getSimpleName(), ex);
        }
    }

    private static void writeValue(DataOutputStream out, Class<?> type, Object value, String name)
            throws IOException, SoipGeneratorException {
        if (type == int.class) {
            out.writeInt((Integer) value);
        } else if (type == short.class) {
            out.writeShort((Short) value);
        } else if (type == byte.class) {
            out.writeByte((Byte) value);
        } else if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == String.class) {
            writeString(out, (String) value);
        } else if (type == byte[].class) {
            byte[] bytes = (byte[]) value;
            out.writeInt(bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                out.write(bytes);
            }
        } else if (type.isEnum()) {
            writeString(out, value == null ? null : ((Enum<?>) value).name());
        } else {
            throw new SoipGeneratorException("Unsupported type " + type.getName() + " of field " + name);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException, SoipGeneratorException {
        if (value == null) {
            out.writeShort(0xFFFF);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= 0xFFFF) {
            throw new SoipGeneratorException("String too long: " + bytes.length + " bytes");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
