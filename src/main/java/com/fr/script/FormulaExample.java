package com.fr.script;

import com.fr.base.Utils;
import com.fr.general.FArray;
import com.fr.general.data.MemoryDataModel;

import java.util.Arrays;

/**
 * Does the report engine's part for the formula functions: attaches a table data named "sales" to a
 * calculator and runs functions on it.
 * <p>
 * Without arguments it runs each function on sample arguments; with arguments it runs the function
 * named first on the rest. A plainly written number (76, 1.5, not 000) is passed as a number, text
 * like [a,b,c] as an array of such values, anything else as text.
 */
public class FormulaExample {

    private static final String[][] SAMPLES = {
            {"COLNAME", "sales", "2"},
            {"ROWCOUNT", "sales"},
            {"DAYS360", "2024-01-30", "2024-03-31"},
            {"FORMAT", "76", "000"},
            {"FORMAT", "2024-05-06", "yyyy/MM/dd"},
            {"INDEXOF", "report", "2"},
            {"INDEXOFARRAY", "[north,south,east]", "2"},
            {"QUERY", "{\"sales\": [3, 5, 8]}", "$.sales[1]"},
            {"TODATE", "06/05/2024", "dd/MM/yyyy"}
    };

    public static void main(String[] args) throws Exception {
        Calculator calculator = new Calculator();
        calculator.putTableData("sales", new MemoryDataModel(
                new String[]{"region", "amount"},
                new Object[][]{{"north", 120}, {"south", 80}, {"east", 95}}));
        String[][] calls = args.length > 0 ? new String[][]{args} : SAMPLES;
        for (String[] call : calls) {
            AbstractFunction function = (AbstractFunction) Class.forName("com.fr.function." + call[0].toUpperCase())
                    .getDeclaredConstructor().newInstance();
            Object[] values = new Object[call.length - 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = toValue(call[i + 1]);
            }
            System.out.println(call[0] + "(" + String.join(", ", Arrays.copyOfRange(call, 1, call.length))
                    + ") = " + calculator.eval(function, values));
        }
    }

    private static Object toValue(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            FArray array = new FArray();
            for (String element : text.substring(1, text.length() - 1).split(",")) {
                array.add(toValue(element.trim()));
            }
            return array;
        }
        Number number = Utils.string2Number(text);
        return number != null && number.toString().equals(text) ? number : text;
    }
}
