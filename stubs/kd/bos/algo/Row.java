/* Stand-in for the host platform: one row of a data set. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    Object get(String field) {
        return values.get(field);
    }

    List<Object> values() {
        List<Object> list = new ArrayList<>();
        for (String key : values.keys()) {
            list.add(values.get(key));
        }
        return list;
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : values.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.get(field) == null ? null : values.getBigDecimal(field);
    }
}
