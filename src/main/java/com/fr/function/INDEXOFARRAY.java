package com.fr.function;

import com.fr.general.FArray;
import com.fr.script.AbstractFunction;
import com.fr.stable.Primitive;
import com.fr.stable.collections.utils.MathUtils;
import com.fr.stable.script.Function;

/**
 * Returns the element at a 1-based position of an FArray. The index must be a Number holding a
 * whole value, so 2.0 is accepted and 2.5 gives ERROR_VALUE. A String with index 1 is returned
 * whole, treating a single text as a one-element array.
 */
public class INDEXOFARRAY extends AbstractFunction {
    @Override
    public Object run(Object[] values) {
        if (values.length != 2) {
            return Primitive.ERROR_VALUE;
        }
        Object indexValue = values[1];
        Object arrOrStrValue = values[0];

        if (!(indexValue instanceof Number)) {
            return Primitive.ERROR_VALUE;
        }
        if (!MathUtils.isPureInteger(((Number) indexValue).doubleValue())) {
            return Primitive.ERROR_VALUE;
        }

        int index = ((Number) indexValue).intValue();

        // 字符串且索引为1时，直接返回该字符串
        if (arrOrStrValue instanceof String && index == 1) {
            return arrOrStrValue;
        }

        // 如果不是数组的话，直接返回异常
        if (!(arrOrStrValue instanceof FArray)) {
            return Primitive.ERROR_VALUE;
        }

        FArray arr = (FArray) arrOrStrValue;

        // Out-of-range indexes give Primitive.NULL, not ERROR_VALUE.
        if (index >= 1 && index <= arr.length()) {
            return arr.elementAt(index - 1);
        }
        return Primitive.NULL;
    }


    @Override
    public Type getType() {
        return Function.ARRAY;
    }
}
