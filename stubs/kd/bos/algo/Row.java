/*
 * Stand-in for the host platform's DataSet row (kd.bos.algo), which can't be had here: numbers are
 * converted between Java number types as they are read.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return (String) new StringType().convert(get(field));
    }

    public Long getLong(String field) {
        return (Long) new LongType().convert(get(field));
    }

    public Integer getInteger(String field) {
        Long value = getLong(field);
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) new BigDecimalType().convert(get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
