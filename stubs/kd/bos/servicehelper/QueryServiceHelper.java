/*
 * Stand-in for the host platform's query service (kd.bos.servicehelper), which can't be had here:
 * it reads an in-memory store of entity rows that the example and the tests fill. A select of
 * "entry.field" gives one result row per row of that entry (one row of nulls when it is empty), a
 * reference gives its id, and the result names are the select strings as written.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>(16);

    public static void clear() {
        STORE.clear();
    }

    public static void add(String entity, DynamicObject row) {
        STORE.computeIfAbsent(entity, key -> new ArrayList<>(16)).add(row);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[] names = selectFields.split("\\s*,\\s*");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] values : select(entity, names, filters)) {
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * The orderBy argument is ignored in this stub, so rows come back in the order they were
     * stored, unlike the platform's query service, which sorts the result by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] names = selectFields.split("\\s*,\\s*");
        List<Object[]> rows = select(entity, names, filters);
        // This stub guesses each column's type from the first non-null value it finds, and uses
        // StringType when every value is null, while the platform's query service takes column
        // types from the entity's field metadata.
        DataType[] dataTypes = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            dataTypes[i] = new StringType();
            for (Object[] row : rows) {
                if (row[i] != null) {
                    dataTypes[i] = row[i] instanceof BigDecimal ? new BigDecimalType()
                            : row[i] instanceof Number ? new LongType()
                            : row[i] instanceof Date ? new DateType() : new StringType();
                    break;
                }
            }
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(names, dataTypes));
    }

    private static List<Object[]> select(String entity, String[] names, QFilter[] filters) {
        String entry = null;
        for (String name : names) {
            if (entry == null && name.contains(".")) {
                entry = name.substring(0, name.indexOf('.'));
            }
        }
        List<Object[]> result = new ArrayList<>(16);
        for (DynamicObject header : STORE.getOrDefault(entity, Collections.emptyList())) {
            List<DynamicObject> entryRows = entry == null ? null : header.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                boolean matches = true;
                for (QFilter filter : filters) {
                    matches = matches && filter.test(value(header, entryRow, filter.getProperty()));
                }
                if (!matches) {
                    continue;
                }
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = value(header, entryRow, names[i]);
                }
                result.add(values);
            }
        }
        return result;
    }

    private static Object value(DynamicObject header, DynamicObject entryRow, String name) {
        int dot = name.indexOf('.');
        Object value = dot < 0 ? header.get(name) : entryRow == null ? null : entryRow.get(name.substring(dot + 1));
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }
}
