/*
 * Counts the days between two dates on a 360-day calendar where every month has 30 days. Both
 * arguments become Date copies held in calendars, either date may be moved off the 31st, and then
 * the year, month and day differences are combined. Two arguments, or a third argument of "false"
 * in any case, use fixRealDate; "true" just pulls each 31st back one day; any other third value,
 * or more than three arguments, adjusts nothing.
 */
package com.fr.function;

import com.fr.general.DateUtils;
import com.fr.script.AbstractFunction;
import com.fr.stable.Primitive;
import com.fr.stable.script.Function;

import java.util.Date;
import java.util.GregorianCalendar;

public class DAYS360 extends AbstractFunction {
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    @Override
    public Object run(Object[] args) {
        if (args.length < 2) {
            return Primitive.ERROR_NAME;
        }
        Date date1 = DateUtils.object2Date(args[0], false);
        Date date2 = DateUtils.object2Date(args[1], false);
        if (date1 == null || date2 == null) {
            return Primitive.ERROR_VALUE;
        }
        // Copies so that the setTime shifts below change only local dates, not the objects
        // object2Date returned.
        date1 = (Date) date1.clone();
        date2 = (Date) date2.clone();
        GregorianCalendar beforeDate = new GregorianCalendar();
        GregorianCalendar afterDate = new GregorianCalendar();
        beforeDate.setTime(date1);
        afterDate.setTime(date2);
        if (args.length == 2) {
            fixRealDate(date1, date2, beforeDate, afterDate);
        } else if (args.length == 3) {

            if (FALSE.equals(args[2].toString().toLowerCase())) {
                fixRealDate(date1, date2, beforeDate, afterDate);
            } else if (TRUE.equals(args[2].toString().toLowerCase())) {
                if (beforeDate.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
                    // 86400000 ms is one day, so a 31st becomes the 30th of the same month.
                    date1.setTime(date1.getTime() - 86400000);
                    beforeDate.setTime(date1);
                } //date2 和 date1 分头控制
                if (afterDate.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
                    date2.setTime(date2.getTime() - 86400000);
                    afterDate.setTime(date2);
                }
            }
        }
        // Calendar months are 0-based, but only their difference is used. Example: start day 30 of
        // month 0 and end day 30 of month 2 in the same year give 0*360 + 2*30 + 30 - 30 = 60.
        int value = (afterDate.get(GregorianCalendar.YEAR) - beforeDate.get(GregorianCalendar.YEAR))
                * 360
                + (afterDate.get(GregorianCalendar.MONTH) - beforeDate.get(GregorianCalendar.MONTH))
                * 30
                + afterDate.get(GregorianCalendar.DAY_OF_MONTH)
                - beforeDate.get(GregorianCalendar.DAY_OF_MONTH);
        return new Integer(value);
    }

    /**
     * startDay is read before the start date is shifted, so it still decides the end-date rule.
     * Example: for start day 15 and end day 31 of month 2, the end moves forward to day 1 of month
     * 3, giving 3*30 + 1 - 15 = 76; with start day 31, both dates drop to the 30th instead.
     */
    private void fixRealDate(Date date1, Date date2, GregorianCalendar beforeDate, GregorianCalendar afterDate) {
        int startDay = beforeDate.get(GregorianCalendar.DAY_OF_MONTH);
        if (startDay == 31) {
            date1.setTime(date1.getTime() - 86400000);
            beforeDate.setTime(date1);
        }
        if (afterDate.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
            if (startDay < 30) {
                date2.setTime(date2.getTime() + 86400000);
                afterDate.setTime(date2);
            }
            if (startDay >= 30) {
                date2.setTime(date2.getTime() - 86400000);
                afterDate.setTime(date2);
            }
        }
    }

    @Override
    public Function.Type getType() {
        return Function.DATETIME;
    }
}
