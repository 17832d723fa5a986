/*
 * Stand-in for the host platform's data entity (kd.bos.dataentity.entity), which can't be had
 * here: a map of property values. "x_id" reads the id of the reference held under "x", whether
 * that is a DynamicObject or a plain id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;

public class DynamicObject {
    private final Map<String, Object> values = new HashMap<>(16);

    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object reference = values.get(name.substring(0, name.length() - 3));
            return reference instanceof DynamicObject ? ((DynamicObject) reference).get("id") : reference;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : (Long) new LongType().convert(value);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) new BigDecimalType().convert(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }
}
