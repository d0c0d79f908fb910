/*
 * Base for formula functions: keeps the calculator evaluating the function, a default category and
 * logging helpers.
 */
package com.fr.script;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.script.Function;

/**
 * Base of the formula functions: keeps the calculator that evaluates the formula.
 */
public abstract class AbstractFunction implements Function {

    /**
     * Null until a calculator sets itself here; Calculator.eval does so just before calling run.
     */
    private Calculator calculator;

    @Override
    public abstract Object run(Object[] args);

    @Override
    public Type getType() {
        // Subclasses override this to fall into another category.
        return Function.OTHER;
    }

    public Calculator getCalculator() {
        return calculator;
    }

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    protected void log(String message) {
        FineLoggerFactory.getLogger().info(message);
    }

    protected void log(String message, Throwable e) {
        FineLoggerFactory.getLogger().error(message, e);
    }
}
