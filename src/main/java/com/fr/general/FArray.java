/*
 * Keeps values in a growable list in the order they are added, reads them by 0-based index and
 * prints them joined with commas.
 */
package com.fr.general;

import java.util.ArrayList;
import java.util.List;

/**
 * An array value of formulas.
 */
public class FArray {

    private final List<Object> list = new ArrayList<Object>();

    public void add(Object o) {
        list.add(o);
    }

    public int length() {
        return list.size();
    }

    /**
     * @param index 0-based
     */
    public Object elementAt(int index) {
        // An index outside 0..length()-1 throws IndexOutOfBoundsException from the list.
        return list.get(index);
    }

    /**
     * @return the elements joined with ","
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // A comma goes before every element except the first, so 1, null, x prints as
            // "1,null,x".
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
