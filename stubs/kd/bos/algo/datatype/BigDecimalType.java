/*
 * Stand-in for the host platform's decimal column type, which can't be had here.
 */
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        return new BigDecimal(value.toString());
    }
}
