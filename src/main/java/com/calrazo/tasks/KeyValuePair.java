/*
 * Immutable pair: both fields are set once in the constructor, which accepts nulls without
 * checking.
 */
package com.calrazo.tasks;

/**
 * One name and value, e.g. a query-string field or an HTTP header.
 */
public class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
