/*
 * Stand-in for the host platform: the in-memory store that keeps every entity's records, the
 * configuration keys (@config) and the per-org application parameters (@params), reads and writes them
 * as JSON, selects records and query rows by filters, and keeps the transactions.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.CommitListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final Map<String, Object> CONFIG = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> PARAMS = new LinkedHashMap<>();
    private static final Deque<Frame> TRANSACTIONS = new ArrayDeque<>();
    private static final Map<DynamicObject, Map<String, Object>> LOADED = new java.util.WeakHashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store. */
    public static synchronized void reset() {
        RECORDS.clear();
        CONFIG.clear();
        PARAMS.clear();
        TRANSACTIONS.clear();
        nextId = 100000L;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** The configuration keys, @config in the data file. */
    public static Map<String, Object> config() {
        return CONFIG;
    }

    /** The application parameters of an org, @params in the data file; empty when it has none. */
    public static Map<String, Object> params(Object orgId) {
        return PARAMS.getOrDefault(String.valueOf(DynamicObject.toLong(orgId)), new HashMap<>());
    }

    // ---------------------------------------------------------------- JSON

    /** Adds the records, configuration and parameters of a data file to the store. */
    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if ("@config".equals(e.getKey())) {
                CONFIG.putAll((JSONObject) e.getValue());
            } else if ("@params".equals(e.getKey())) {
                for (Map.Entry<String, Object> org : ((JSONObject) e.getValue()).entrySet()) {
                    PARAMS.computeIfAbsent(org.getKey(), k -> new LinkedHashMap<>()).putAll((JSONObject) org.getValue());
                }
            } else {
                for (Object record : (JSONArray) e.getValue()) {
                    DynamicObject obj = fromJson(EntityMetadataCache.getDataEntityType(e.getKey()), (JSONObject) record);
                    nextId = Math.max(nextId, DynamicObject.toLong(obj.getPkValue()) + 1);
                    save(obj);
                }
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONObject) {
                obj.set(e.getKey(), fromJson(new DynamicObjectType(e.getKey()), (JSONObject) value));
            } else if (value instanceof JSONArray && isEntry((JSONArray) value)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) value) {
                    DynamicObject rowObj = fromJson(rows.getDynamicObjectType(), (JSONObject) row);
                    nextId = Math.max(nextId, DynamicObject.toLong(rowObj.getPkValue()) + 1);
                    rows.add(rowObj);
                }
            } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
                obj.set(e.getKey(), ((Number) value).longValue());
            } else if (value instanceof Double || value instanceof Float) {
                obj.set(e.getKey(), new BigDecimal(value.toString()));
            } else {
                obj.set(e.getKey(), value);
            }
        }
        return obj;
    }

    private static boolean isEntry(JSONArray array) {
        return array.isEmpty() || array.get(0) instanceof JSONObject;
    }

    /** The whole store as a data file. */
    public static synchronized String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : RECORDS.entrySet()) {
            List<Object> records = new ArrayList<>();
            for (DynamicObject obj : e.getValue().values()) {
                records.add(toJson(obj));
            }
            root.put(e.getKey(), records);
        }
        if (!CONFIG.isEmpty()) {
            root.put("@config", CONFIG);
        }
        if (!PARAMS.isEmpty()) {
            root.put("@params", PARAMS);
        }
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> json = new LinkedHashMap<>();
            for (String key : ((DynamicObject) value).keys()) {
                json.put(key, toJson(((DynamicObject) value).get(key)));
            }
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean dayOnly = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(dayOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }

    // ---------------------------------------------------------------- records

    private static Map<Long, DynamicObject> table(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = table(entity).get(DynamicObject.toLong(pk));
        return stored == null ? null : loaded(stored.copy());
    }

    /** Copies of the stored records that pass the filters, in stored order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        Set<String> fields = new LinkedHashSet<>();
        for (QFilter filter : nonNull(filters)) {
            filter.fields(fields);
        }
        for (DynamicObject record : table(entity).values()) {
            for (Map<String, DynamicObject> context : contexts(record, fields)) {
                if (passes(record, context, filters)) {
                    found.add(loaded(record.copy()));
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Query rows: one a record, or one a row of each entry that a field or filter names; a filter on
     * an entry field keeps the matching rows. Each field is "path" or "path alias"; a bare reference
     * gives its id. The rows are flat: a value is read by the field or alias as written.
     */
    public static synchronized List<DynamicObject> query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                columns.add(new String[] {words[0], words[words.length - 1]});
            }
        }
        Set<String> paths = new LinkedHashSet<>();
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        for (QFilter filter : nonNull(filters)) {
            filter.fields(paths);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            for (Map<String, DynamicObject> context : contexts(record, paths)) {
                if (passes(record, context, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] column : columns) {
                        row.set(column[1], resolve(record, column[0], context, false, null));
                    }
                    rows.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> by = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    private static boolean passes(DynamicObject record, Map<String, DynamicObject> context, QFilter[] filters) {
        for (QFilter filter : nonNull(filters)) {
            if (!filter.test(path -> resolve(record, path, context, false, QFilter.NO_ROW))) {
                return false;
            }
        }
        return true;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    /**
     * The value at a dotted path, each entry on the way taken at the context's row (noRow where the
     * entry has no row). With raw, an entry at the end of the path comes back as the collection.
     */
    private static Object resolve(DynamicObject record, String path, Map<String, DynamicObject> context, boolean raw, Object noRow) {
        Object current = record;
        String[] parts = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (current instanceof Number && "id".equals(part)) {
                return current;
            }
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) current;
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            current = obj.keys().contains(part) || "id".equals(part) ? obj.get(part) : null;
            if (current instanceof DynamicObjectCollection && !(raw && i == parts.length - 1)) {
                current = context.get(prefix);
                if (current == null) {
                    return noRow;
                }
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    /** Every combination of one row of each entry that the paths go through. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject record, Set<String> paths) {
        Set<String> entries = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(s -> s));
        for (String path : paths) {
            String[] parts = path.split("\\.");
            for (int i = 1; i < parts.length; i++) {
                entries.add(String.join(".", java.util.Arrays.copyOf(parts, i)));
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                Object rows = resolve(record, entry, context, true, null);
                if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        Map<String, DynamicObject> more = new HashMap<>(context);
                        more.put(entry, row);
                        next.add(more);
                    }
                } else {
                    next.add(context);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /**
     * Stores a bill: gives it and its new entry rows ids (and rows a seq), then writes over the
     * stored record the values that changed since the bill was loaded (every value it holds when it
     * was not loaded from the store; an entry that changed is written whole), or adds it.
     */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        Map<Long, DynamicObject> table = table(obj.getDataEntityType().getName());
        DynamicObject copy = obj.copy();
        DynamicObject stored = table.get(DynamicObject.toLong(obj.getPkValue()));
        if (stored == null) {
            table.put(DynamicObject.toLong(obj.getPkValue()), copy);
        } else {
            Map<String, Object> original = LOADED.get(obj);
            for (String key : copy.keys()) {
                if (original == null || !String.valueOf(toJson(copy.get(key))).equals(original.get(key))) {
                    stored.set(key, copy.get(key));
                }
            }
        }
        loaded(obj);
    }

    /** Remembers the values of a copy handed out, to write back only what changes. */
    private static DynamicObject loaded(DynamicObject obj) {
        Map<String, Object> original = new HashMap<>();
        for (String key : obj.keys()) {
            original.put(key, String.valueOf(toJson(obj.get(key))));
        }
        LOADED.put(obj, original);
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        for (String key : new ArrayList<>(obj.keys())) {
            Object value = obj.get(key);
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    if (!row.keys().contains("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(DynamicObject.toLong(pk));
    }

    // ---------------------------------------------------------------- transactions

    /** Starts a transaction; an independent one commits on its own, a nested one with its parent. */
    public static synchronized void begin(boolean independent) {
        Map<String, Map<Long, DynamicObject>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : RECORDS.entrySet()) {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            e.getValue().forEach((id, obj) -> table.put(id, obj.copy()));
            snapshot.put(e.getKey(), table);
        }
        TRANSACTIONS.push(new Frame(snapshot, independent));
    }

    public static void commit() {
        Frame frame;
        synchronized (Store.class) {
            frame = TRANSACTIONS.pop();
            if (!frame.independent && !TRANSACTIONS.isEmpty()) {
                TRANSACTIONS.peek().listeners.addAll(frame.listeners);
                return;
            }
        }
        for (CommitListener listener : frame.listeners) {
            listener.onEnded(false);
        }
    }

    public static void rollback() {
        Frame frame;
        synchronized (Store.class) {
            frame = TRANSACTIONS.pop();
            RECORDS.clear();
            RECORDS.putAll(frame.snapshot);
        }
        for (CommitListener listener : frame.listeners) {
            listener.onEnded(true);
        }
    }

    /** Runs the listener when the current transaction ends, or at once outside a transaction. */
    public static void addCommitListener(CommitListener listener) {
        synchronized (Store.class) {
            if (!TRANSACTIONS.isEmpty()) {
                TRANSACTIONS.peek().listeners.add(listener);
                return;
            }
        }
        listener.onEnded(false);
    }

    private static final class Frame {
        final Map<String, Map<Long, DynamicObject>> snapshot;
        final boolean independent;
        final List<CommitListener> listeners = new ArrayList<>();

        Frame(Map<String, Map<Long, DynamicObject>> snapshot, boolean independent) {
            this.snapshot = snapshot;
            this.independent = independent;
        }
    }
}
