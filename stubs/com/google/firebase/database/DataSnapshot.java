// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one location's value.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Object getValue() {
        return DatabaseReference.copy(value);
    }

    public String getKey() {
        return key;
    }
}
