package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

/**
 * Helpers of the report engine.
 */
public class BaseUtils {

    /**
     * @return the data of the table data of that name known to the calculator, or null
     */
    public static DataModel getDataModelFromTableDataName(Calculator calculator, String name) {
        return calculator == null ? null : calculator.getTableData(name);
    }
}
