package me.dradaLor.Utils;

import java.util.Locale;

public class NumberFormatter {
    
    private static final String[] SUFFIXES = { "", "k", "M", "B", "T" };
    
    /**
     * Formats a large number into a shortened string (e.g. 1000 -> 1.00k, 25000 -> 25k)
     * 
     * @param number The number to format
     * @return A formatted string representation of the number
     */
    public static String formatNumber(long number) {
        if (number == 0) {
            return "0";
        }
        
        // The cast truncates log10 before the integer division by 3. For 25000, log10 is 4.39,
        // then 4 / 3 = 1, which gives value 25.0 and suffix "k".
        int exponent = (int) Math.log10(Math.abs(number)) / 3;
        exponent = Math.min(exponent, SUFFIXES.length - 1); // Cap at the highest suffix available
        
        double value = number / Math.pow(1000, exponent);
        // A value that rounds up to 1000 takes the next suffix, so 999999 gives 1.00M
        if (Math.round(Math.abs(value)) >= 1000 && exponent < SUFFIXES.length - 1) {
            exponent++;
            value /= 1000;
        }
        
        // Format with appropriate number of decimal places
        String formatted;
        if (Math.abs(value) >= 100) {
            formatted = String.format(Locale.ROOT, "%.0f", value); // No decimal places for large numbers (e.g. 100k)
        } else if (Math.abs(value) >= 10) {
            formatted = String.format(Locale.ROOT, "%.1f", value); // One decimal place (e.g. 10.5k)
        } else {
            formatted = String.format(Locale.ROOT, "%.2f", value); // Two decimal places (e.g. 1.25k)
        }
        
        // Drop a trailing ".0"
        if (formatted.endsWith(".0")) {
            // Only the one-decimal branch can end in ".0", so a two-decimal "1.00" is kept as is.
            formatted = formatted.substring(0, formatted.length() - 2);
        }
        
        return formatted + SUFFIXES[exponent];
    }
}
