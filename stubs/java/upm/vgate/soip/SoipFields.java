package upm.vgate.soip;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import upm.vgate.soip.message.SoipMessage;

/**
 * Stand-in replacement for the SOIP library (vGate link): the one field list that the generator,
 * the parser, toString and the vGate stand-in share. The fields of a message are the non-static,
 * non-transient fields of its class and of its superclasses below SoipMessage, superclass first,
 * each class's fields in name order. Types on the wire: boolean, byte, short, int, long, String,
 * byte[] and enums.
 */
public final class SoipFields {

    private static final Map<Class<?>, List<Field>> CACHE = new ConcurrentHashMap<>();

    private SoipFields() {
    }

    public static List<Field> of(Class<? extends SoipMessage> messageClass) {
        return CACHE.computeIfAbsent(messageClass, SoipFields::collect);
    }

    private static List<Field> collect(Class<?> messageClass) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = messageClass; c != null && c != SoipMessage.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            Arrays.stream(c.getDeclaredFields())
                    .filter(f -> (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
                    .sorted(Comparator.comparing(Field::getName))
                    .forEach(f -> {
                        f.setAccessible(true);
                        fields.add(f);
                    });
        }
        return List.copyOf(fields);
    }
}
