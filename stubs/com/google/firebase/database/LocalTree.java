// Stand-in for Firebase Realtime Database (not served by any registry here): the in-process tree
// behind every DatabaseReference, its value listeners and the conversion to the stored form.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class LocalTree {
    static final List<String> ROOT = Collections.emptyList();

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static final Object LOCK = new Object();
    /** Stored nodes are never changed after they are published: a write copies along its path. */
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime = -1;
    private static final int[] lastPushRandom = new int[12];

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener listener, Object last) {
            this.path = path;
            this.listener = listener;
            this.last = last;
        }
    }

    private LocalTree() {
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    static List<String> parsePath(List<String> base, String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString'");
        List<String> out = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            for (char c : segment.toCharArray()) {
                if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f)
                    throw new DatabaseException("Invalid Firebase Database path: " + path
                            + ". Paths must not contain '.', '#', '$', '[', or ']'");
            }
            out.add(segment);
        }
        return Collections.unmodifiableList(out);
    }

    static Object get(List<String> path) {
        synchronized (LOCK) {
            return getIn(root, path);
        }
    }

    private static Object getIn(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Copies the nodes along the path; empty maps vanish. */
    private static Object setIn(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        String key = path.get(index);
        Object child = setIn(copy.get(key), path, index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** Writes plain values at the given paths, in order, then tells the listeners whose value changed. */
    static void write(List<List<String>> paths, List<Object> plainValues) {
        synchronized (LOCK) {
            Object r = root;
            for (int i = 0; i < paths.size(); i++) r = setIn(r, paths.get(i), 0, plainValues.get(i));
            root = r;
            for (Registration reg : registrations) {
                Object now = getIn(root, reg.path);
                if (now != reg.last && !Objects.equals(now, reg.last)) {
                    reg.last = now;
                    deliver(reg, now);
                }
            }
        }
    }

    static void addListener(List<String> path, ValueEventListener listener, boolean keep) {
        synchronized (LOCK) {
            Registration reg = new Registration(path, listener, getIn(root, path));
            if (keep) registrations.add(reg);
            deliver(reg, reg.last);
        }
    }

    static void removeListener(List<String> path, ValueEventListener listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration reg = registrations.get(i);
                if (reg.listener == listener && reg.path.equals(path)) {
                    reg.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private static void deliver(Registration reg, Object value) {
        DataSnapshot snapshot = new DataSnapshot(reg.path.isEmpty() ? null : reg.path.get(reg.path.size() - 1), value);
        post(() -> {
            if (reg.active) reg.listener.onDataChange(snapshot);
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** 20 characters: 8 for the time in ms, 12 random ones counted up within the same ms. */
    static String pushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now <= lastPushTime) {
                now = lastPushTime;
                int i = 11;
                while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
                if (i >= 0) lastPushRandom[i]++;
                else now = ++lastPushTime;
            } else {
                lastPushTime = now;
                for (int i = 0; i < 12; i++) lastPushRandom[i] = RANDOM.nextInt(64);
            }
            char[] key = new char[20];
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            return new String(key);
        }
    }

    /** The stored form: TreeMap, String, Long, Double, Boolean, or null for nothing. */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Enums are stored by toString() here, which differs from Firebase's use of name() when
        // toString() is overridden, and Characters are accepted here, while Firebase rejects them.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Number) {
            Number n = (Number) value;
            // Short and Byte are stored as Long here, whereas Firebase refuses to serialize
            // Numbers of those types.
            if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte)
                return n.longValue();
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15)
                return (long) d;
            return d;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String))
                    throw new DatabaseException("Only Maps with String keys can be stored, found key " + e.getKey());
                putPlain(map, (String) e.getKey(), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            // Any Collection, Sets included, is stored as a list here, whereas Firebase serializes
            // only Lists and throws for other Collections.
            for (Object item : (Collection<?>) value) putPlain(map, String.valueOf(i++), item);
        } else if (value.getClass().isArray()) {
            // Arrays are stored as lists here, whereas Firebase throws and asks for a List
            // instead.
            for (int i = 0; i < Array.getLength(value); i++) putPlain(map, String.valueOf(i), Array.get(value, i));
        } else {
            beanToMap(value, map);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) map.put(key, plain);
    }

    private static void beanToMap(Object bean, Map<String, Object> map) {
        boolean found = false;
        try {
            // Getters and public fields are read here without honoring Firebase's @Exclude and
            // @PropertyName annotations, and without the check on properties that clash by case.
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                        || m.getDeclaringClass() == Object.class) continue;
                String property;
                if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                } else {
                    continue;
                }
                found = true;
                try {
                    m.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // public methods of public classes need no access change
                }
                putPlain(map, Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
            }
            for (Field f : bean.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                found = true;
                if (!map.containsKey(f.getName())) putPlain(map, f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + bean.getClass().getName(), e);
        }
        if (!found)
            throw new DatabaseException("No properties to serialize found on class " + bean.getClass().getName());
    }
}
