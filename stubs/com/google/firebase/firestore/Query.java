// Stand-in for Cloud Firestore's Query: filters (dotted field paths too), orderBy, limit and startAfter
// evaluated over a collection of the in-memory store; get() and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private interface Filter { boolean test(Object fieldValue); }

    final FirebaseFirestore firestore;
    final String path;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Filter> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> directions = new ArrayList<>();
    private long limit = -1;
    private List<Object> cursor;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(firestore, path);
        q.filterFields.addAll(filterFields);
        q.filters.addAll(filters);
        q.orderFields.addAll(orderFields);
        q.directions.addAll(directions);
        q.limit = limit;
        q.cursor = cursor;
        return q;
    }

    private Query where(String field, Filter filter) {
        Query q = copy();
        q.filterFields.add(field);
        q.filters.add(filter);
        return q;
    }

    private static boolean present(Object v) { return v != Store.MISSING; }

    private static boolean inList(Object v, Object list) {
        for (Object o : (List<?>) Store.norm(list)) if (Store.same(v, o)) return true;
        return false;
    }

    public Query whereEqualTo(String field, Object value) {
        Object want = Store.norm(value);
        return where(field, v -> present(v) && Store.same(v, want));
    }

    public Query whereNotEqualTo(String field, Object value) {
        Object want = Store.norm(value);
        return where(field, v -> present(v) && v != null && !Store.same(v, want));
    }

    private Query range(String field, Object value, int lo, int hi) {
        Object want = Store.norm(value);
        return where(field, v -> {
            if (!present(v) || !Store.sameKind(v, want)) return false;
            int c = Integer.signum(Store.compare(v, want));
            return c >= lo && c <= hi;
        });
    }

    public Query whereGreaterThan(String field, Object value) { return range(field, value, 1, 1); }

    public Query whereGreaterThanOrEqualTo(String field, Object value) { return range(field, value, 0, 1); }

    public Query whereLessThan(String field, Object value) { return range(field, value, -1, -1); }

    public Query whereLessThanOrEqualTo(String field, Object value) { return range(field, value, -1, 0); }

    public Query whereArrayContains(String field, Object value) {
        Object want = Store.norm(value);
        return where(field, v -> v instanceof List && inList(want, v));
    }

    public Query whereArrayContainsAny(String field, List<?> values) {
        return where(field, v -> {
            if (!(v instanceof List)) return false;
            for (Object o : (List<?>) v) if (inList(o, values)) return true;
            return false;
        });
    }

    public Query whereIn(String field, List<?> values) { return where(field, v -> present(v) && inList(v, values)); }

    public Query whereNotIn(String field, List<?> values) { return where(field, v -> present(v) && v != null && !inList(v, values)); }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.directions.add(direction);
        return q;
    }

    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Starts after the document whose orderBy values (the document id when there is no orderBy) are these. */
    public Query startAfter(Object... fieldValues) {
        Query q = copy();
        q.cursor = new ArrayList<>();
        for (Object v : fieldValues) q.cursor.add(Store.norm(v));
        return q;
    }

    public Task<QuerySnapshot> get() {
        // The document changes are left empty here, whereas a real first snapshot lists every
        // document as an added change.
        synchronized (Store.LOCK) { return Tasks.forResult(new QuerySnapshot(run(), new ArrayList<>())); }
    }

    /**
     * The source is ignored and every read comes from the in-memory store, while the real client
     * can be told to read only from the server or only from its cache.
     */
    public Task<QuerySnapshot> get(Source source) { return get(); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** Calls the listener now and after each write that changes the result, with the document changes, until removed. */
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        // The MetadataChanges argument is ignored, and events run synchronously on the thread that
        // wrote, whereas the real client delivers them on the main thread by default.
        return Store.watch(new Store.Watch() {
            private Map<String, Map<String, Object>> last;

            @Override Runnable check() {
                List<DocumentSnapshot> docs = run();
                Map<String, Map<String, Object>> now = new LinkedHashMap<>();
                for (DocumentSnapshot d : docs) now.put(d.ref.path, d.data);
                if (last != null && last.equals(now) && new ArrayList<>(last.keySet()).equals(new ArrayList<>(now.keySet()))) return null;
                List<DocumentSnapshot> changed = new ArrayList<>();
                for (DocumentSnapshot d : docs) {
                    if (last == null || !Objects.equals(last.get(d.ref.path), d.data)) changed.add(d);
                }
                if (last != null) {
                    for (Map.Entry<String, Map<String, Object>> e : last.entrySet()) {
                        // A removed document is reported with its last data and no change type,
                        // while a real DocumentChange carries a type of ADDED, MODIFIED or
                        // REMOVED.
                        if (!now.containsKey(e.getKey())) changed.add(new DocumentSnapshot(new DocumentReference(firestore, e.getKey()), e.getValue()));
                    }
                }
                last = now;
                QuerySnapshot snapshot = new QuerySnapshot(docs, changed);
                return () -> { if (active) listener.onEvent(snapshot, null); };
            }
        });
    }

    /** The matching documents in query order; called with Store.LOCK held. */
    List<DocumentSnapshot> run() {
        List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();
        outer:
        for (Map.Entry<String, Map<String, Object>> row : Store.children(path)) {
            for (int i = 0; i < filters.size(); i++) {
                if (!filters.get(i).test(Store.get(row.getValue(), filterFields.get(i)))) continue outer;
            }
            for (String field : orderFields) if (!present(Store.get(row.getValue(), field))) continue outer;
            rows.add(row);
        }
        rows.sort((a, b) -> {
            int c = compareKeys(key(a), key(b));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        List<DocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows) {
            if (cursor != null && compareKeys(key(row).subList(0, Math.min(cursor.size(), key(row).size())), cursor) <= 0) continue;
            if (limit >= 0 && out.size() >= limit) break;
            out.add(new DocumentSnapshot(new DocumentReference(firestore, row.getKey()), Store.copy(row.getValue())));
        }
        return out;
    }

    private List<Object> key(Map.Entry<String, Map<String, Object>> row) {
        if (orderFields.isEmpty()) return Arrays.asList((Object) row.getKey().substring(row.getKey().lastIndexOf('/') + 1));
        List<Object> key = new ArrayList<>();
        for (String field : orderFields) key.add(Store.get(row.getValue(), field));
        return key;
    }

    private int compareKeys(List<Object> a, List<Object> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Store.compare(a.get(i), b.get(i));
            if (c != 0) return i < directions.size() && directions.get(i) == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }
}
