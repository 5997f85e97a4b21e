/*
 * Stand-in for the platform's mutable row handed to group-reduce functions: values by position.
 */
package kd.bos.algo;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this(new Object[size]);
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }

    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
