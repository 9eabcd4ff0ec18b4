/*
 * Flattens an object graph into one ordered map by reflection, keyed by dotted field paths.
 * deepToMap creates a LinkedHashMap and hands it to putValues, which walks the declared instance
 * fields of each object; leaf values are stored as they are, and anything else is recursed into
 * with the current key as the prefix.
 */
package com.belribex.flutter_bugly.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapUtil {
    /**
     * Lookup uses the exact runtime class, so subclasses do not match; primitive fields still
     * count because field.get boxes them into these wrapper types.
     */
    private static final Set<Class<?>> VALUE_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            Object.class,
            String.class,
            Boolean.class,
            Character.class,
            Byte.class,
            Short.class,
            Integer.class,
            Long.class,
            Float.class,
            Double.class
    )));

    /**
     * Entries at each level follow the order of getDeclaredFields, and a null argument yields an
     * empty map; reflection access failures surface as IllegalArgumentException.
     */
    public static Map<String, Object> deepToMap(Object o) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        try {
            putValues(o, map, null);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static void putValues(Object o, Map<String, Object> map, String prefix) throws IllegalAccessException {
        if (o == null) {
            return;
        }
        Field[] fields = o.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
                // Skip synthetic fields injected by the compiler and static fields
                continue;
            }

            // Without this, reading a private field would throw IllegalAccessException.
            field.setAccessible(true);
            Object value = field.get(o);
            // Flattens the nested structure using dotted key prefixes
            String key = prefix == null ? field.getName() : prefix + '.' + field.getName();

            // Example: a field a holding an object whose field b is 5 yields the key "a.b" with
            // value 5. A null field is stored as key to null, not skipped. Inherited fields are
            // not read, and a value whose class declares no instance fields, such as an array,
            // adds no entries.
            if (isValue(value)) {
                map.put(key, value);
            } else {
                putValues(value, map, key);
            }
        }
    }

    private static boolean isValue(Object o) {
        // Null, enums, strings, boxed primitives and plain objects count as values
        return o == null || o instanceof Enum || VALUE_CLASSES.contains(o.getClass());
    }

}
