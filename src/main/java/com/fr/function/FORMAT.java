/*
 * Formats a value with a pattern: numbers go through DecimalFormat, and dates through
 * SimpleDateFormat with either the default locale or one built from a third argument. A value that
 * is neither a Number nor a Date is first read as a number, then as a date if that fails, and a
 * whole number is tried once more as a compact date form.
 */
package com.fr.function;

import com.fr.base.Utils;
import com.fr.general.DateUtils;
import com.fr.script.AbstractFunction;
import com.fr.stable.Primitive;
import com.fr.stable.script.Function;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FORMAT extends AbstractFunction {

    @Override
    public Object run(Object[] args) {
        if (args.length < 2) {
            return Primitive.ERROR_NAME;
        }
        Object value = args[0];
        if (value == null) {
            log("Warning, the operand of the FORMAT function is empty!");
            return Primitive.NULL;
        }
        String pattern = args[1].toString().trim();
        if (value instanceof Number || value instanceof Date) {
        } else {
            String cellString = value.toString();

            value = Utils.string2Number(cellString);
            if (value == null) {
                value = DateUtils.string2Date(cellString, true);//这里需要容错处理
            } else {
                //176或者76被识别为76，但FORMAT("000",76)应是"076"，此时按照时间格式解析
                if (value instanceof Integer) {
                    try {
                        // If this conversion throws, value stays the Integer and is formatted with
                        // DecimalFormat.
                        value = DateUtils.IntegerForm2Date(cellString);
                    } catch (IllegalArgumentException e) {
                        log(cellString + " can't be parsed to Date");
                    }
                }
            }
        }
        if (value instanceof Number) {
            return new DecimalFormat(pattern).format(value);
        } else if (value instanceof Date) {
            // as 文本格式（pattern）
            Locale valueLocale = Locale.getDefault();
            if (args.length > 2) {
                Object customLocale = args[2];
                // The third argument's text is used as the locale's language code.
                valueLocale = new Locale(customLocale.toString());
            }
            return new SimpleDateFormat(pattern, valueLocale).format(value);
        }
        // Any value that ended up neither a Number nor a Date is returned unformatted.
        return value;
    }

    @Override
    public Function.Type getType() {
        return Function.TEXT;
    }
}
