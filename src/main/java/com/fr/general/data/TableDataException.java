package com.fr.general.data;

/**
 * Thrown when table data can not be read.
 */
public class TableDataException extends Exception {
}
