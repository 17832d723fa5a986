/*
 * Stand-in for the host platform's date column type, which can't be had here.
 */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    @Override
    public Object convert(Object value) {
        return (Date) value;
    }
}
