/*
 * Stand-in for the host platform: a data entity. Schemaless; a value read that was never set gives the
 * platform's default for the getter used (0, BigDecimal.ZERO, false, "", null for a reference, a live
 * empty collection for an entry, 0L for the id). Getters follow dotted paths through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || "".equals(id) ? 0L : id;
    }

    /**
     * Any name is stored here and registered on the type. The platform's DynamicObject accepts
     * only a property that its type declares, and it throws for any other name.
     */
    public void set(String name, Object value) {
        values.put(name, value);
        type.register(name, value instanceof DynamicObjectCollection);
    }

    /**
     * An unknown plain name gives null here, or 0L for "id". The platform throws instead, because
     * its type has no such property.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            Object value = values.get(path);
            return "id".equals(path) ? getPkValue() : value;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if ("id".equals(path)) {
                return 0L;
            }
            EntryProp entry = type.entry(path);
            return entry == null ? null : getDynamicObjectCollection(path);
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // A reference kept by its id alone.
        return head instanceof Number && "id".equals(rest) ? head : null;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public LocaleString getLocaleString(String path) {
        return new LocaleString(getString(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(path));
            ref.set("id", ((Number) value).longValue());
            return ref;
        }
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        type.register(name, true);
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entry(name).getDynamicCollectionItemPropertyType());
        values.put(name, rows);
        return rows;
    }

    /** The names that hold a value (host side). */
    public Set<String> keys() {
        return values.keySet();
    }

    /** A deep copy, as a load from the store gives (host side). */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(e.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A value as a long: numbers, numeric strings and references (by id) (host side). */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    /** A value as a date: dates, and strings "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (host side). */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
