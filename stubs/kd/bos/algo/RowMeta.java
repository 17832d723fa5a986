/*
 * Stand-in for the host platform's DataSet row meta (kd.bos.algo), which can't be had here: the
 * names and types of a DataSet's columns.
 */
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(String[] names, DataType[] dataTypes) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], dataTypes[i]);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }
}
