/*
 * Combines boolean results. Each operator carries a starting value, true for AND and false for OR,
 * so folding no inputs gives true for AND and false for OR.
 */
package com.dorbevex.android.internal.campaign.rules;

public enum LogicOperator {
    AND("and", true),
    OR("or", false);

    private final String value;
    private final boolean defaultValue;

    LogicOperator(String value, boolean defaultValue) {
        this.value = value;
        this.defaultValue = defaultValue;
    }

    /**
     * Matches ignoring case. Unknown or empty text returns null, so callers must handle null;
     * Trigger treats it as OR.
     */
    public static LogicOperator fromValue(final String value) {
        for (LogicOperator logicOperator : values()) {
            if (logicOperator.getValue().equalsIgnoreCase(value)) {
                return logicOperator;
            }
        }

        // Default value
        return null;
    }

    public String getValue() {
        return value;
    }

    public boolean apply(boolean left, boolean right) {
        switch (this) {
            case AND: return left && right;
            case OR:
            default: return left || right;
        }
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }
}
