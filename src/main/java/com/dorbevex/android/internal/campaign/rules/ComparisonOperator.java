/*
 * Maps comparison symbols from rule JSON to operators. LESSER_THAN and GREATER_THAN are the
 * inclusive forms, "<=" and ">=".
 */
package com.dorbevex.android.internal.campaign.rules;

public enum ComparisonOperator {
    LESSER_THAN("<="),
    GREATER_THAN(">="),
    STRICT_LESSER_THAN("<"),
    STRICT_GREATER_THAN(">"),
    EQUAL("=");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Matches ignoring case. An unknown, empty or null symbol falls back to GREATER_THAN.
     */
    public static ComparisonOperator fromSymbol(final String symbol) {
        for (ComparisonOperator comparisonOperator : values()) {
            if (comparisonOperator.getSymbol().equalsIgnoreCase(symbol)) {
                return comparisonOperator;
            }
        }

        // Default value
        return GREATER_THAN;
    }

    public String getSymbol() {
        return symbol;
    }
}
