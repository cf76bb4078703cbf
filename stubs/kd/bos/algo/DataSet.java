/* Stand-in for the host platform: a data set, read once from the first row to the last. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public DataSet(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            this.rows.add(new Row(row));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    public DataSet union(DataSet other) {
        DataSet union = new DataSet(new ArrayList<>());
        union.rows.addAll(rows.subList(next, rows.size()));
        union.rows.addAll(other.rows.subList(other.next, other.rows.size()));
        return union;
    }

    public DataSet distinct() {
        Map<List<Object>, Row> distinct = new LinkedHashMap<>();
        for (Row row : rows.subList(next, rows.size())) {
            distinct.putIfAbsent(row.values(), row);
        }
        DataSet result = new DataSet(new ArrayList<>());
        result.rows.addAll(distinct.values());
        return result;
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), groupFields);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
