// Stand-in for Firebase Realtime Database (not served by any registry here): an unchanging copy of
// the value at one path, read back as plain values or into a model class.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    /** A stored node: TreeMap, String, Long, Double, Boolean or null. Never changed. */
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }

    /** Map, List (keys 0..n-1), String, Long, Double, Boolean, or null when absent. */
    public Object getValue() {
        return toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(node, valueType);
        return result;
    }

    private static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean isList = true;
        int i = 0;
        for (Object k : map.keySet()) {
            // Only keys exactly 0..n-1 make a List here; Firebase also returns a List, with nulls
            // in the gaps, when every key is an integer and more than half the indices up to the
            // largest are present, so keys 0, 1, 3 give a four-item list there but a Map here.
            if (!String.valueOf(i++).equals(k)) {
                isList = false;
                break;
            }
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Object v : map.values()) list.add(toJava(v));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toJava(e.getValue()));
        return out;
    }

    private static Object convert(Object node, Class<?> raw) {
        if (node == null) return null;
        if (raw == Object.class || Map.class.isAssignableFrom(raw)) return toJava(node);
        // Any stored value becomes a String through toString() here, so a Long 5 gives "5",
        // whereas Firebase throws when converting a non-String value to String.
        if (raw == String.class) return node.toString();
        if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) return node;
            throw cannotConvert(node, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) return toNumber(node, raw);
        if (!(node instanceof Map)) throw cannotConvert(node, raw);
        return toModel((Map<?, ?>) node, raw);
    }

    private static Object toNumber(Object node, Class<?> raw) {
        if (!(node instanceof Number)) throw cannotConvert(node, raw);
        Number n = (Number) node;
        if (raw == Long.class || raw == long.class) return n.longValue();
        // Out-of-range values wrap here, so 4294967297 becomes 1, whereas Firebase throws for a
        // value outside the 32-bit integer range.
        if (raw == Integer.class || raw == int.class) return n.intValue();
        if (raw == Double.class || raw == double.class) return n.doubleValue();
        if (raw == Float.class || raw == float.class) return n.floatValue();
        if (raw == Short.class || raw == short.class) return n.shortValue();
        if (raw == Byte.class || raw == byte.class) return n.byteValue();
        if (raw == Number.class) return n;
        throw cannotConvert(node, raw);
    }

    /** Fills a model through its no-argument constructor, setters, or else fields by name. */
    private static Object toModel(Map<?, ?> map, Class<?> raw) {
        Object bean;
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + raw.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + raw.getName(), e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = (String) e.getKey();
            try {
                Method setter = findSetter(raw, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                if (setter != null) {
                    Class<?> p = setter.getParameterTypes()[0];
                    Object v = convert(e.getValue(), p);
                    if (v != null || !p.isPrimitive()) setter.invoke(bean, v);
                    continue;
                }
                // Any non-final field of that name is filled here, private ones too, whereas
                // Firebase fills a non-public field only when a public getter or setter names the
                // same property.
                Field field = findField(raw, name);
                if (field != null) {
                    field.setAccessible(true);
                    Object v = convert(e.getValue(), field.getType());
                    if (v != null || !field.getType().isPrimitive()) field.set(bean, v);
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set property " + name + " on " + raw.getName(), ex);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> raw, String name) {
        for (Method m : raw.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                try {
                    m.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // public methods of public classes need no access change
                }
                return m;
            }
        }
        return null;
    }

    private static Field findField(Class<?> raw, String name) {
        for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())
                        && !Modifier.isFinal(f.getModifiers())) return f;
            }
        }
        return null;
    }

    private static DatabaseException cannotConvert(Object node, Class<?> target) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + target.getName());
    }
}
