/*
 * Stand-in for the host platform's DataSet factory (kd.bos.algo), which can't be had here.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        List<Object[]> converted = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].getDataType().convert(row[i]);
            }
            converted.add(values);
        }
        return new DataSet(rowMeta, converted);
    }
}
