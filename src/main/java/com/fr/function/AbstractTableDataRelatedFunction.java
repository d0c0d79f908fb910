package com.fr.function;

import com.fr.general.data.DataModel;
import com.fr.script.AbstractFunction;
import com.fr.stable.Primitive;

/**
 * Base of the functions that read a table data named in their arguments.
 */
public abstract class AbstractTableDataRelatedFunction extends AbstractFunction {

    /**
     * Checks the arguments, then runs on the data of the table data they name.
     *
     * @return Primitive.ERROR_NAME when the arguments do not fit
     */
    @Override
    public Object run(Object[] args) {
        if (!validateArgs(args)) {
            return Primitive.ERROR_NAME;
        }
        return run(args, generateDataModel(args));
    }

    /**
     * @param tbl the data of the table data, null when there is none of that name
     */
    public abstract Object run(Object[] args, DataModel tbl);

    /**
     * @return whether the arguments are enough to run on
     */
    public abstract boolean validateArgs(Object[] args);

    /**
     * @return the data of the table data the arguments name, or null
     */
    public abstract DataModel generateDataModel(Object[] args);
}
