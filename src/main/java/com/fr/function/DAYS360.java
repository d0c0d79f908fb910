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
        Object[] arg = new Object[]{null, null, null};
        arg[0] = args[0];
        arg[1] = args[1];
        Date Date1 = DateUtils.object2Date(arg[0], false);
        Date Date2 = DateUtils.object2Date(arg[1], false);
        if (Date1 == null || Date2 == null) {
            return Primitive.ERROR_VALUE;
        }
        Date1 = (Date) Date1.clone();
        Date2 = (Date) Date2.clone();
        GregorianCalendar beforDate = new GregorianCalendar();
        GregorianCalendar afterDate = new GregorianCalendar();
        beforDate.setTime(Date1);
        afterDate.setTime(Date2);
        if (args.length == 2) {
            fixRealDate(Date1, Date2, beforDate, afterDate);
        } else if (args.length == 3) {

            arg[2] = args[2];
            if (FALSE.equals(arg[2].toString().toLowerCase())) {
                fixRealDate(Date1, Date2, beforDate, afterDate);
            } else if (TRUE.equals(arg[2].toString().toLowerCase())) {
                if (beforDate.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
                    Date1.setTime(Date1.getTime() - 86400000);
                    beforDate.setTime(Date1);
                } //Date2 和 Date1 分头控制
                if (afterDate.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
                    Date2.setTime(Date2.getTime() - 86400000);
                    afterDate.setTime(Date2);
                }
            }
        }
        int value = (afterDate.get(GregorianCalendar.YEAR) - beforDate.get(GregorianCalendar.YEAR))
                * 360
                + (afterDate.get(GregorianCalendar.MONTH) - beforDate.get(GregorianCalendar.MONTH))
                * 30
                + afterDate.get(GregorianCalendar.DAY_OF_MONTH)
                - beforDate.get(GregorianCalendar.DAY_OF_MONTH);
        return new Integer(value);
    }

    private void fixRealDate(Date Date1, Date Date2, GregorianCalendar beforDate, GregorianCalendar afterDate) {
        int tempVar = beforDate.get(GregorianCalendar.DAY_OF_MONTH);
        if (tempVar == 31) {
            Date1.setTime(Date1.getTime() - 86400000);
            beforDate.setTime(Date1);
        }
        if (afterDate.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
            if (tempVar < 30) {
                Date2.setTime(Date2.getTime() + 86400000);
                afterDate.setTime(Date2);
            }
            if (tempVar >= 30) {
                Date2.setTime(Date2.getTime() - 86400000);
                afterDate.setTime(Date2);
            }
        }
    }

    @Override
    public Function.Type getType() {
        return Function.DATETIME;
    }
}
