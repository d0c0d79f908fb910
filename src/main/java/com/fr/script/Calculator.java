package com.fr.script;

import com.fr.general.data.DataModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates functions and knows the table data they may read, by name.
 */
public class Calculator {

    private final Map<String, DataModel> tableData = new HashMap<String, DataModel>();

    /**
     * Makes the table data known under the name.
     */
    public void putTableData(String name, DataModel model) {
        tableData.put(name, model);
    }

    /**
     * @return the table data of that name, or null when none is known
     */
    public DataModel getTableData(String name) {
        return tableData.get(name);
    }

    /**
     * Runs the function on the arguments, with this calculator as the one evaluating it.
     */
    public Object eval(AbstractFunction function, Object... args) {
        function.setCalculator(this);
        return function.run(args);
    }
}
