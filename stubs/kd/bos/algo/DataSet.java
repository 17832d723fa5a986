/*
 * Stand-in for the host platform's DataSet (kd.bos.algo), which can't be had here. Like the
 * platform's, it is read once: hasNext/next consume it, and so does every operation that gives a
 * new DataSet from it; copy() gives an unread copy, isEmpty() reads nothing and close() ends it.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.datatype.StringType;

public class DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(position++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void close() {
        position = rows.size();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(position, rows.size())));
    }

    public DataSet filter(String expression) {
        return filter(expression, Collections.emptyMap());
    }

    public DataSet filter(String expression, Map<String, Object> params) {
        Expression condition = new Expression(expression, rowMeta, params);
        List<Object[]> kept = new ArrayList<>(16);
        for (Object[] row : readAll()) {
            if (Boolean.TRUE.equals(condition.evaluate(row))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    public DataSet updateField(String field, String expression) {
        Expression value = new Expression(expression, rowMeta, Collections.emptyMap());
        int index = rowMeta.getFieldIndex(field);
        DataType dataType = rowMeta.getFields()[index].getDataType();
        List<Object[]> updated = new ArrayList<>(rows.size());
        for (Object[] row : readAll()) {
            Object[] values = row.clone();
            values[index] = dataType.convert(value.evaluate(row));
            updated.add(values);
        }
        return new DataSet(rowMeta, updated);
    }

    public DataSet select(String[] fields) {
        int[] indexes = new int[fields.length];
        DataType[] dataTypes = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = rowMeta.getFieldIndex(fields[i]);
            dataTypes[i] = rowMeta.getFields()[indexes[i]].getDataType();
        }
        List<Object[]> selected = new ArrayList<>(rows.size());
        for (Object[] row : readAll()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row[indexes[i]];
            }
            selected.add(values);
        }
        return new DataSet(new RowMeta(fields, dataTypes), selected);
    }

    public DataSet addNullField(String name) {
        Field[] fields = rowMeta.getFields();
        String[] names = new String[fields.length + 1];
        DataType[] dataTypes = new DataType[fields.length + 1];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
            dataTypes[i] = fields[i].getDataType();
        }
        names[fields.length] = name;
        dataTypes[fields.length] = new StringType();
        List<Object[]> widened = new ArrayList<>(rows.size());
        for (Object[] row : readAll()) {
            Object[] values = new Object[fields.length + 1];
            System.arraycopy(row, 0, values, 0, row.length);
            widened.add(values);
        }
        return new DataSet(new RowMeta(names, dataTypes), widened);
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = readAll();
        all.addAll(other.readAll());
        return new DataSet(rowMeta, all);
    }

    /**
     * Each entry must be a bare column name, and every key sorts ascending: this stub reads no "
     * desc" suffix and throws for one, while the platform's orderBy accepts entries such as "field
     * desc".
     */
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = readAll();
        for (int i = fields.length - 1; i >= 0; i--) {
            int index = rowMeta.getFieldIndex(fields[i]);
            sorted.sort((left, right) -> Expression.compare(left[index], right[index]));
        }
        return new DataSet(rowMeta, sorted);
    }

    private List<Object[]> readAll() {
        List<Object[]> rest = new ArrayList<>(rows.subList(position, rows.size()));
        position = rows.size();
        return rest;
    }
}
