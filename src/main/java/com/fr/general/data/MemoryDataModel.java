/*
 * Answers the column count, column names and row count straight from the arrays it is given, and
 * keeps those arrays without copying them.
 */
package com.fr.general.data;

/**
 * A table held in memory: column names and rows of values.
 */
public class MemoryDataModel implements DataModel {

    private final String[] columnNames;
    private final Object[][] rows;

    public MemoryDataModel(String[] columnNames, Object[][] rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index outside 0..count-1 throws ArrayIndexOutOfBoundsException, not
        // TableDataException.
        return columnNames[columnIndex];
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }
}
