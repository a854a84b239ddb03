package com.dorbevex.android.internal.attribute;

/**
 * The type of value stored in the field
 */
public enum AttributeType {
    /**
     * setTypeFromString parses the constant names, e.g. "LONG". The lowercase strings are not
     * stored.
     */
    DOUBLE("double"), INTEGER("integer"), LONG("long"), BOOLEAN("boolean"), STRING("string");
    private AttributeType(String type) {
    }
}
