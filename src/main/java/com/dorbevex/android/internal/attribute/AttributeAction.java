package com.dorbevex.android.internal.attribute;

/**
 * The action to do on a custom field
 */
public enum AttributeAction {
    /**
     * Each string is the wire value returned by getValue and matched by fromValue.
     */
    SET_ADD("ADD"), SET_REMOVE("REMOVE"), SET_EMPTY("DEL"), NONE("none");

    private AttributeAction(String value) {
        this.value = value;
    }

    /**
     * @param  value the value to look for
     * @return the action for the specified value, or NONE
     */
    static AttributeAction fromValue(String value) {
        if (value == null || value.trim().length() == 0) {
            return NONE;
        }

        // Matching ignores case, e.g. "add" gives SET_ADD and "del" gives SET_EMPTY. Blank or
        // unknown input gives NONE.
        for (AttributeAction action : values()) {
            if (value.equalsIgnoreCase(action.value)) {
                return action;
            }
        }
        return NONE;
    }

    public String getValue() {
        return this.value;
    }
    final String value;
}
