/*
 * Builds a Date from zero to three arguments. None, or more than three, gives the current time;
 * one is converted by DateUtils.object2Date; two parse the trimmed text with a Joda-Time pattern;
 * three parse with SimpleDateFormat in the locale named by the third argument. run only delegates
 * to the static arguments2Date, which can also be called directly.
 */
package com.fr.function;

import com.fr.general.DateUtils;
import com.fr.general.GeneralUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.script.AbstractFunction;
import com.fr.stable.script.Function;
import com.fr.stable.script.exception.DateFormulaTerminationException;
import org.joda.time.format.DateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TODATE extends AbstractFunction {

    public static Date arguments2Date(Object[] args) {
        if (args.length < 1) {
            return new Date();
        } else if (args.length == 1) {
            return DateUtils.object2Date(args[0], false);
        } else if (args.length == 2) {
            Object value = args[0];
            Object valueFormat = args[1];

            // Joda throws IllegalArgumentException both for a bad pattern and for text that does
            // not match it. Either is logged at debug level and rethrown as
            // DateFormulaTerminationException, so no date is returned.
            try {
                return DateTimeFormat
                        .forPattern(GeneralUtils.objectToString(valueFormat).trim())
                        .parseDateTime(GeneralUtils.objectToString(value).trim())
                        .toDate();
            } catch (IllegalArgumentException e) {
                FineLoggerFactory.getLogger().debug("{}, the wrong date: {}, return now.", e.getMessage(), value);
                throw new DateFormulaTerminationException(e);
            }

        } else if (args.length == 3) {
            Object value = args[0];
            Object valueFormat = args[1];
            Object valueLocale = args[2];
            Locale loc = new Locale(valueLocale.toString());
            try {
                // SimpleDateFormat.parse reads from the start of the text and may ignore trailing
                // characters; a ParseException ends the formula the same way.
                return new SimpleDateFormat(GeneralUtils.objectToString(valueFormat).trim(), loc)
                        .parse(GeneralUtils.objectToString(value).trim());
            } catch (ParseException e) {
                FineLoggerFactory.getLogger().debug("{}, the wrong date: {}, return now.", e.getMessage(), value);
                throw new DateFormulaTerminationException(e);
            }
        }

        return new Date();
    }

    @Override
    public Object run(Object[] args) {
        return arguments2Date(args);
    }

    @Override
    public Function.Type getType() {
        return Function.DATETIME;
    }

}
