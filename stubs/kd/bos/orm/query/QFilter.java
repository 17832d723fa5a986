/*
 * Stand-in for the host platform's query filter (kd.bos.orm.query), which can't be had here: a
 * property compared by "=" or "in"; numbers match by value whatever their Java type.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public boolean test(Object actual) {
        Collection<?> allowed = "in".equals(compare) ? (Collection<?>) value : Collections.singleton(value);
        for (Object item : allowed) {
            if (item instanceof Number && actual instanceof Number
                    ? new BigDecimal(item.toString()).compareTo(new BigDecimal(actual.toString())) == 0
                    : Objects.equals(item, actual)) {
                return true;
            }
        }
        return false;
    }
}
