/* Stand-in for Firebase Realtime Database (not served here): the value a transaction works on. */
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    // A String or Long for a leaf, a Map for a node with children, null when nothing is there.
    public Object getValue() {
        return value;
    }

    // Integers are kept as Longs, as the database reads them back.
    public void setValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        this.value = value;
    }
}
