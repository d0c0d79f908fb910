/*
 * Returns the name of a table column, counting columns from 1. generateDataModel looks up the data
 * model through the calculator by the table data name in args[0], and run reads the column number
 * from args[1] and asks the model it is given for that column's name.
 */
package com.fr.function;

import com.fr.base.BaseUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.security.function.RestrictScript;
import com.fr.stable.Primitive;
import com.fr.stable.script.Function;

@RestrictScript
public class COLNAME extends AbstractTableDataRelatedFunction {

    @Override
    public Object run(Object[] args, DataModel tbl) {
        int col = Integer.parseInt(args[1].toString());
        try {
            // A missing model or a number outside 1..column count gives Primitive.NULL, and column
            // 1 maps to model index 0.
            if (tbl == null || col < 1 || col > tbl.getColumnCount()) {
                return Primitive.NULL;
            }
            return tbl.getColumnName(col - 1);
        } catch (TableDataException e) {
            log(e.getMessage(), e);
        }

        return Primitive.NULL;
    }

    @Override
    public boolean validateArgs(Object[] args) {
        return args != null && args.length >= 2;
    }

    @Override
    public DataModel generateDataModel(Object[] args) {
        return BaseUtils.getDataModelFromTableDataName(getCalculator(), args[0].toString());
    }

    @Override
    public Function.Type getType() {
        return Function.REPORT;
    }
}
