/*
 * Returns the row count of the table whose table data name is in args[0], as looked up by
 * generateDataModel. A missing model gives 0, and so does a TableDataException, which is logged,
 * so the result is an Integer rather than an error value.
 */
package com.fr.function;

import com.fr.base.BaseUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.security.function.RestrictScript;
import com.fr.stable.script.Function;

@RestrictScript
public class ROWCOUNT extends AbstractTableDataRelatedFunction {

    @Override
    public Object run(Object[] args, DataModel tbl) {
        try {
            return new Integer(tbl == null ? 0 : tbl.getRowCount());
        } catch (TableDataException e) {
            log(e.getMessage(), e);
        }

        return new Integer(0);
    }

    @Override
    public boolean validateArgs(Object[] args) {
        // Only the table name is needed, so one argument is enough.
        return args != null && args.length >= 1;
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
