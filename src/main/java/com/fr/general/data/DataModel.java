package com.fr.general.data;

/**
 * The data of a table data: named columns and rows.
 */
public interface DataModel {

    int getColumnCount() throws TableDataException;

    /**
     * @param columnIndex 0-based
     */
    String getColumnName(int columnIndex) throws TableDataException;

    int getRowCount() throws TableDataException;
}
