/* Stand-in for the host platform: a data set being grouped by fields, with sums of others. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        DynamicObjectType type = new DynamicObjectType("groupby");
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = row.get(groupFields[i]);
            }
            DynamicObject group = groups.computeIfAbsent(Arrays.asList(key), k -> {
                DynamicObject g = new DynamicObject(type);
                for (int i = 0; i < groupFields.length; i++) {
                    g.set(groupFields[i], k.get(i));
                }
                return g;
            });
            for (String field : sumFields) {
                BigDecimal value = row.getBigDecimal(field);
                group.set(field, group.getBigDecimal(field).add(value == null ? BigDecimal.ZERO : value));
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
