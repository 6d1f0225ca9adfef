// Stand-in for Cloud Firestore's backend: the one in-memory document store of the process
// (documents by path, atomic writes, query evaluation, snapshot listeners, object mapping).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Store {
    static final Object LOCK = new Object();
    static final Object MISSING = new Object();
    /**
     * Documents live only in this static map, so they vanish when the process ends and are never
     * shared between devices, unlike the real database.
     */
    private static final TreeMap<String, Map<String, Object>> DOCS = new TreeMap<>();
    private static final List<Watch> WATCHES = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A snapshot listener: compares what it last delivered with the store after each write. */
    abstract static class Watch implements ListenerRegistration {
        volatile boolean active = true;
        abstract Runnable check();
        @Override public void remove() {
            active = false;
            synchronized (LOCK) { WATCHES.remove(this); }
        }
    }

    /** One write: kind is "set", "merge", "update" or "delete". */
    static final class Op {
        final String kind; final String path; final Map<String, Object> data;
        Op(String kind, String path, Map<String, Object> data) { this.kind = kind; this.path = path; this.data = data; }
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 20; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    static Map<String, Object> read(String path) {
        synchronized (LOCK) { return copy(DOCS.get(path)); }
    }

    /** Documents directly inside a collection, by id. */
    static List<Map.Entry<String, Map<String, Object>>> children(String collection) {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        String prefix = collection + "/";
        for (Map.Entry<String, Map<String, Object>> e : DOCS.subMap(prefix, prefix + '\uffff').entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0) out.add(e);
        }
        return out;
    }

    /** Applies all ops or none; then tells the listeners whose results changed. */
    static void commit(List<Op> ops) throws FirebaseFirestoreException {
        for (Runnable r : apply(ops)) r.run();
    }

    /** Applies all ops or none and gives the listener calls to make once the lock is released. */
    static List<Runnable> apply(List<Op> ops) throws FirebaseFirestoreException {
        List<Runnable> events = new ArrayList<>();
        synchronized (LOCK) {
            Map<String, Map<String, Object>> before = new HashMap<>();
            for (Op op : ops) before.put(op.path, DOCS.get(op.path));
            for (Op op : ops) {
                Map<String, Object> current = DOCS.get(op.path);
                if (op.kind.equals("delete")) { DOCS.remove(op.path); continue; }
                if (op.kind.equals("update") && current == null) {
                    for (Map.Entry<String, Map<String, Object>> e : before.entrySet()) {
                        if (e.getValue() == null) DOCS.remove(e.getKey()); else DOCS.put(e.getKey(), e.getValue());
                    }
                    throw new FirebaseFirestoreException("No document to update: " + op.path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
                Map<String, Object> next = op.kind.equals("set") || current == null ? new LinkedHashMap<>() : copy(current);
                for (Map.Entry<String, Object> e : op.data.entrySet()) {
                    Object value = norm(e.getValue());
                    if (op.kind.equals("update")) setPath(next, e.getKey(), value);
                    else if (op.kind.equals("merge")) merge(next, e.getKey(), value);
                    else next.put(e.getKey(), value);
                }
                DOCS.put(op.path, next);
            }
            for (Watch w : WATCHES) {
                Runnable r = w.check();
                if (r != null) events.add(r);
            }
        }
        return events;
    }

    static ListenerRegistration watch(Watch w) {
        Runnable first;
        synchronized (LOCK) {
            WATCHES.add(w);
            first = w.check();
        }
        if (first != null) first.run();
        return w;
    }

    // ---- field paths ----

    static Object get(Map<String, Object> data, String path) {
        Object at = data;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map) || !((Map<?, ?>) at).containsKey(part)) return MISSING;
            at = ((Map<?, ?>) at).get(part);
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    private static void setPath(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> at = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = at.get(parts[i]);
            if (!(child instanceof Map)) { child = new LinkedHashMap<String, Object>(); at.put(parts[i], child); }
            at = (Map<String, Object>) child;
        }
        at.put(parts[parts.length - 1], value);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, String key, Object value) {
        Object old = into.get(key);
        if (old instanceof Map && value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) merge((Map<String, Object>) old, e.getKey(), e.getValue());
        } else {
            into.put(key, value);
        }
    }

    // ---- values ----

    /** Turns what the app writes into stored values: integers become Long, objects and enums maps and names. */
    static Object norm(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Double || v instanceof Timestamp) return v;
        // The marker becomes the local clock's time as soon as the write is applied, whereas in
        // the real client the server sets it and local snapshots show null until the write is
        // acknowledged.
        if (v instanceof FieldValue) return Timestamp.now();
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Character || v instanceof Enum) return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), norm(e.getValue()));
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(norm(o));
            return out;
        }
        if (v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) out.add(norm(Array.get(v, i)));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            // Every non-static, non-transient field is written under its own name, private ones
            // included, and @Exclude and @PropertyName are not honored, whereas the real mapper
            // reads public getters and public fields and respects those annotations.
            for (Field f : fields(v.getClass())) out.put(f.getName(), norm(f.get(v)));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not serialize " + v.getClass().getName(), e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        return data == null ? null : (Map<String, Object>) norm(data);
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$")) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    /** Reads stored values back into the app's classes, property by property (missing ones keep their defaults). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toType(Object v, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || raw == Object.class) return v;
        if (raw == String.class) return (String) v;
        if (raw == long.class || raw == Long.class) return ((Number) v).longValue();
        // An out-of-range long wraps silently here, while the real mapper rejects a number outside
        // the 32-bit integer range.
        if (raw == int.class || raw == Integer.class) return ((Number) v).intValue();
        if (raw == double.class || raw == Double.class) return ((Number) v).doubleValue();
        if (raw == float.class || raw == Float.class) return ((Number) v).floatValue();
        if (raw == boolean.class || raw == Boolean.class) return (Boolean) v;
        if (raw.isEnum()) return Enum.valueOf((Class<Enum>) raw, (String) v);
        if (raw == Timestamp.class) return (Timestamp) v;
        if (raw == Date.class) return ((Timestamp) v).toDate();
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (raw.isAssignableFrom(ArrayList.class)) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(args == null ? o : toType(o, args[0]));
            return out;
        }
        if (raw.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), args == null ? e.getValue() : toType(e.getValue(), args[1]));
            return out;
        }
        try {
            Constructor<?> ctor = raw.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object obj = ctor.newInstance();
            Map<?, ?> map = (Map<?, ?>) v;
            // Values are set straight into fields by name, private ones included, whereas the real
            // mapper uses public setters or public fields.
            for (Field f : fields(raw)) {
                if (map.containsKey(f.getName()) && map.get(f.getName()) != null) f.set(obj, toType(map.get(f.getName()), f.getGenericType()));
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object to " + raw.getName() + ": " + e, e);
        }
    }

    // ---- ordering (Firestore's order of types: null, booleans, numbers, timestamps, strings, lists, maps) ----

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return v instanceof Map ? 6 : 7;
    }

    static boolean sameKind(Object a, Object b) { return rank(a) == rank(b); }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            // Double.compare puts NaN above every other number, while Firestore orders NaN before
            // all other numbers.
            case 2: return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            // This compares UTF-16 code units, while Firestore orders strings by their UTF-8
            // bytes, so characters outside the basic plane can sort differently.
            case 4: return ((String) a).compareTo((String) b);
            case 5: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 6: {
                List<Object> ea = new ArrayList<>(), eb = new ArrayList<>();
                for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) a).entrySet()) { ea.add(e.getKey()); ea.add(e.getValue()); }
                for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) b).entrySet()) { eb.add(e.getKey()); eb.add(e.getValue()); }
                return compare(ea, eb);
            }
            default: return ra == 0 ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    static boolean same(Object a, Object b) { return compare(a, b) == 0; }

    private Store() {}
}
