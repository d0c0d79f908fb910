package com.fr.stable.script;

/**
 * A function that formulas can call.
 */
public interface Function {

    Type REPORT = Type.REPORT;
    Type DATETIME = Type.DATETIME;
    Type TEXT = Type.TEXT;
    Type ARRAY = Type.ARRAY;
    Type OTHER = Type.OTHER;

    /**
     * Runs the function on the evaluated arguments of the formula.
     *
     * @param args the arguments
     * @return the result
     */
    Object run(Object[] args);

    /**
     * @return the category the function belongs to
     */
    Type getType();

    /**
     * Categories of functions.
     */
    enum Type {
        REPORT, DATETIME, TEXT, ARRAY, OTHER
    }
}
