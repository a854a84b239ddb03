/*
 * Builds an ARGB color int from an opacity percentage such as "50%" and a "#RRGGBB" string,
 * returning Color.TRANSPARENT when any step throws.
 */
package com.dorbevex.android.internal.display.option;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class ColorParser {

    /**
     * For "50%" and "#FF0000", the 50 selects alpha "80", which replaces the leading "#" to give
     * "#80FF0000". A percent missing from the table puts "null" in the string, which parseColor
     * rejects.
     */
    public static int parseColor(String transparency, String hexa) {
        int result = Color.TRANSPARENT;
        try {
            final Map<Integer, String> alphaTable = buildAlphaTable();
            String alpha = transparency.replace("%", "");
            int alphaInt = Integer.parseInt(alpha);
            String alphaHex = alphaTable.get(alphaInt);
            String parsed = "#" + alphaHex + hexa.substring(1);
            result = Color.parseColor(parsed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Counts opacity down from 1.0 in steps of 0.01 and keys each whole percent to round(255 ×
     * opacity) in two-digit uppercase hex, for example 50 → 128 → "80".
     */
    private static Map<Integer, String> buildAlphaTable() {
        Map<Integer, String> result = new HashMap<>();
        double opacity = 1.0;
        while (opacity >= 0){
            opacity = Math.round(opacity * 100.0) / 100.0; // round to two decimals to limit floating point drift
            int op = (int) Math.round(255 * opacity);
            String hex = Integer.toHexString(op).toUpperCase();
            if(hex.length() == 1) hex = "0" + hex;
            result.put( (int) Math.round(opacity * 100.0), hex);
            opacity -= 0.01;
        }
        // Explicit alpha value for 58%
        result.put(58, "94");
        return result;
    }
}
