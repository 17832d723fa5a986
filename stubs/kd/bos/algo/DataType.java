/*
 * Stand-in for the host platform's column type (kd.bos.algo), which can't be had here: it
 * converts a value to the Java type of its column.
 */
package kd.bos.algo;

public abstract class DataType {

    public abstract Object convert(Object value);
}
