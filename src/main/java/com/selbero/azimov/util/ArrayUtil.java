/*
 * Static helpers that join lists and arrays into strings, such as SQL clause fragments, and
 * concatenate two string arrays; none of them keeps state.
 */
package com.selbero.azimov.util;

import java.util.List;

/**
 * Array and list helpers.
 */
public class ArrayUtil {

    /**
     * Joins the items' string values with the separator, e.g. [3, 7] and "," give "3,7".
     */
    public static String joinArrayList(List<?> list, String separator) {
        // An empty list gives an empty string. Each item goes through
        // StringBuilder.append(Object), so a null item appears as the text "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    public static String[] CombineStringArrays(String[] first, String[] second) {
        // The result holds first's elements followed by second's, e.g. {"a"} and {"b","c"} give
        // {"a","b","c"}; the strings themselves are shared, not copied.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Builds prefix + itemPrefix + item1 + separator + itemPrefix + item2 ... + suffix, e.g.
     * (" ORDER BY", " et.", ",", "", {"name", "serial"}) gives " ORDER BY et.name, et.serial".
     * No items give an empty string.
     */
    public static String buildString(String prefix, String itemPrefix, String separator,
            String suffix, String[] items) {
        // Returning before the builder is made means prefix and suffix appear only when there is
        // at least one item.
        if (items == null || items.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(itemPrefix).append(items[i]);
        }
        sb.append(suffix);
        return sb.toString();
    }
}
