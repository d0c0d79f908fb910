/*
 * Returns one element of an array or one character of a text by position, from exactly two
 * arguments whose second must be a non-negative Integer. FArray sources are indexed from 1 through
 * indexOfFArray; any other source is turned into its string and indexed from 0 through
 * indexOfDefault. So the same index 1 gives the first array element but the second character.
 */
package com.fr.function;

import com.fr.general.FArray;
import com.fr.script.AbstractFunction;
import com.fr.stable.Primitive;
import com.fr.stable.script.Function;

import org.jetbrains.annotations.NotNull;

public class INDEXOF extends AbstractFunction {
    @Override
    public Object run(Object[] values) {
        if (values.length < 2 || values.length > 2) {
            return Primitive.ERROR_VALUE;
        }
        Object sourceValue = values[0];
        Object indexValue = values[1];
        // Only Integer is accepted; a Long or Double index gives ERROR_VALUE.
        if (indexValue instanceof Integer) {
            int index = ((Integer) indexValue).intValue();
            if (index < 0) {
                return Primitive.ERROR_VALUE;
            } else {
                if (isFArray(sourceValue)) {
                    return indexOfFArray(sourceValue, index);
                } else {
                    return indexOfDefault(sourceValue, index);
                }
            }
        } else {
            return Primitive.ERROR_VALUE;
        }

    }

    @NotNull
    private Object indexOfDefault(Object o, int index) {
        char[] charArray = o.toString().toCharArray();
        if (index >= charArray.length) {
            return Primitive.ERROR_VALUE;
        }
        char value = charArray[index];
        return new Character(value);
    }

    private Object indexOfFArray(Object o, int index) {
        FArray arr = (FArray) o;
        // Index 0 becomes -1 here and fails the range check.
        int oIndex = index - 1;
        if (oIndex < 0 || oIndex >= arr.length()) {
            return Primitive.ERROR_VALUE;
        }
        return arr.elementAt(oIndex);
    }

    private boolean isFArray(Object o) {
        return o instanceof FArray;
    }

    @Override
    public Function.Type getType() {
        return Function.TEXT;
    }
}
