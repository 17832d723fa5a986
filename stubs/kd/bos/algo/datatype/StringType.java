/*
 * Stand-in for the host platform's text column type, which can't be had here.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
