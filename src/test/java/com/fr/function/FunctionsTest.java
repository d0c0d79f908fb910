/*
 * Exercises formula functions through a Calculator holding one in-memory table, sales, with
 * columns region and amount and three rows. Each test calls eval with a function object and raw
 * arguments and checks either the value or the Primitive marker returned. COLNAME, ROWCOUNT,
 * DAYS360 and FORMAT give ERROR_NAME when called with too few arguments. ERROR_VALUE marks bad
 * indexes and dates, and NULL marks absent results. QUERY is also run through a freshly loaded
 * copy of its class with Nashorn chosen. A failed TODATE parse surfaces as
 * DateFormulaTerminationException rather than as a marker.
 */
package com.fr.function;

import com.fr.general.FArray;
import com.fr.general.data.MemoryDataModel;
import com.fr.script.Calculator;
import com.fr.stable.Primitive;
import com.fr.stable.script.exception.DateFormulaTerminationException;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class FunctionsTest {

    private Calculator calculator;

    @Before
    public void setUp() {
        // A new calculator for each test keeps table data from one test out of the next.
        calculator = new Calculator();
        calculator.putTableData("sales", new MemoryDataModel(new String[]{"region", "amount"},
                new Object[][]{{"north", 120}, {"south", 80}, {"east", 95}}));
    }

    /**
     * Builds an FArray in argument order, for calls where a function must receive an array rather
     * than text.
     */
    private static FArray array(Object... values) {
        FArray array = new FArray();
        for (Object value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * Only the calendar day is compared, so the time part of a returned Date does not matter when
     * the input has none.
     */
    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    @Test
    public void colName() {
        // Column numbers count from 1, so 2 gives amount; 3 is past the two columns and gives NULL
        // rather than an error.
        assertEquals("amount", calculator.eval(new COLNAME(), "sales", 2));
        assertSame(Primitive.NULL, calculator.eval(new COLNAME(), "sales", 3));
        assertSame(Primitive.ERROR_NAME, calculator.eval(new COLNAME(), "sales"));
    }

    @Test
    public void rowCount() {
        assertEquals(3, calculator.eval(new ROWCOUNT(), "sales"));
        // A table name that was never registered counts 0 rows instead of failing.
        assertEquals(0, calculator.eval(new ROWCOUNT(), "missing"));
        assertSame(Primitive.ERROR_NAME, calculator.eval(new ROWCOUNT()));
    }

    @Test
    public void days360() {
        // The expected values follow the US 30/360 rule. A start day of 31 becomes 30, and an end
        // day of 31 becomes 30 only when the start day is then 30. Jan 30 or Jan 31 to Mar 31
        // gives 2×30 + (30−30) = 60. Jan 15 keeps the end day of 31 and gives 2×30 + (31−15) = 76.
        assertEquals(60, calculator.eval(new DAYS360(), "2024-01-30", "2024-03-31"));
        assertEquals(60, calculator.eval(new DAYS360(), "2024-01-31", "2024-03-31"));
        assertEquals(76, calculator.eval(new DAYS360(), "2024-01-15", "2024-03-31"));
        // With true as the third argument, the European method turns every 31 into 30, so Jan 31
        // to Mar 31 is again 60.
        assertEquals(60, calculator.eval(new DAYS360(), "2024-01-31", "2024-03-31", "true"));
        // Feb 30 is rejected as an invalid date here, while FORMAT below rolls the same text over
        // to Mar 1.
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new DAYS360(), "2024-02-30", "2024-03-31"));
        assertSame(Primitive.ERROR_NAME, calculator.eval(new DAYS360(), "2024-01-30"));
    }

    @Test
    public void format() {
        // Numeric text with pattern 000 is padded to three digits. The 8-digit text 20240506 on
        // the next line is read as a date, because the pattern is a date pattern.
        assertEquals("076", calculator.eval(new FORMAT(), "76", "000"));
        assertEquals("2024/05/06", calculator.eval(new FORMAT(), "20240506", "yyyy/MM/dd"));
        // 2024 is a leap year, so Feb has 29 days and day 30 rolls one day past the month end, to
        // Mar 1.
        assertEquals("2024/03/01", calculator.eval(new FORMAT(), "2024-02-30", "yyyy/MM/dd"));
        // A number is formatted with grouping and two decimals: 1234.5 gives 1,234.50.
        assertEquals("1,234.50", calculator.eval(new FORMAT(), 1234.5, "#,##0.00"));
        assertSame(Primitive.NULL, calculator.eval(new FORMAT(), null, "0"));
        assertSame(Primitive.ERROR_NAME, calculator.eval(new FORMAT(), "76"));
    }

    @Test
    public void indexOf() {
        // Text is indexed from 0: index 2 of report is the Character p, and 6 is one past the last
        // index, 5. An array is indexed from 1: 2 gives b and 0 is an error.
        assertEquals('p', calculator.eval(new INDEXOF(), "report", 2));
        assertEquals("b", calculator.eval(new INDEXOF(), array("a", "b"), 2));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOF(), "report", 6));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOF(), array("a", "b"), 0));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOF(), "report", -1));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOF(), "report"));
    }

    @Test
    public void indexOfArray() {
        // Indexes count from 1, and a whole-valued double such as 2.0 is accepted while 1.5 is an
        // error. An index past the end gives NULL rather than an error. Text acts as a one-element
        // array, so index 1 returns it and index 2 is an error.
        assertEquals("south", calculator.eval(new INDEXOFARRAY(), array("north", "south"), 2.0));
        assertEquals("text", calculator.eval(new INDEXOFARRAY(), "text", 1));
        assertSame(Primitive.NULL, calculator.eval(new INDEXOFARRAY(), array("north", "south"), 3));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOFARRAY(), array("north"), 1.5));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOFARRAY(), "text", 2));
        assertSame(Primitive.ERROR_VALUE, calculator.eval(new INDEXOFARRAY(), array("north")));
    }

    @Test
    public void query() {
        // Path arrays index from 0, so $.sales[1] is 5. An FArray argument is queried directly.
        // Plain text is returned whole for $, a path into it gives NULL, and a call without a path
        // gives NULL.
        assertEquals(5, calculator.eval(new QUERY(), "{\"sales\": [3, 5, 8]}", "$.sales[1]"));
        assertEquals("3,5,8", calculator.eval(new QUERY(), array(3, 5, 8), "$").toString());
        // each element keeps its own type in an array of mixed types
        assertEquals("1,a,true", calculator.eval(new QUERY(), "[1, \"a\", true]", "$").toString());
        assertEquals("abc", calculator.eval(new QUERY(), "abc", "$"));
        assertSame(Primitive.NULL, calculator.eval(new QUERY(), "abc", "$.x.y"));
        assertSame(Primitive.NULL, calculator.eval(new QUERY(), "{\"a\": 1}"));
    }

    /**
     * The engine is chosen once per class loading, so QUERY is loaded again here with Nashorn chosen.
     */
    @Test
    public void queryThroughNashorn() throws Exception {
        // Must be set before loadClass below runs; it is cleared in finally so later tests do not
        // load QUERY with Nashorn forced.
        System.setProperty("javascript_engine", "nashorn");
        // The test class path is rebuilt as URLs so a new loader can define QUERY a second time.
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // With the platform loader as parent, delegation cannot return the QUERY already loaded by
        // the application loader, so the class and its static setup are loaded anew.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class<?> query = loader.loadClass(QUERY.class.getName());
            // With nashorn chosen, the static isSupportJ2v8 must report false; it is invoked with
            // a null target because it is static.
            assertEquals(false, query.getMethod("isSupportJ2v8").invoke(null));
            Object function = query.getDeclaredConstructor().newInstance();
            // Reflection is needed because the freshly loaded class is not the QUERY type visible
            // here. The argument array is cast to Object so invoke passes it as the single varargs
            // parameter instead of spreading its elements.
            Object result = query.getMethod("run", Object[].class)
                    .invoke(function, (Object) new Object[]{"{\"sales\": [3, 5, 8], \"n\": {\"m\": 1}}", "$.sales"});
            assertEquals("3,5,8", result.toString());
            // array elements keep their index order past ten
            assertEquals("0,1,2,3,4,5,6,7,8,9,10", query.getMethod("run", Object[].class)
                    .invoke(function, (Object) new Object[]{"[0,1,2,3,4,5,6,7,8,9,10]", "$"}).toString());
            // The indexed path also yields the number 5 through Nashorn, compared against an
            // Integer.
            assertEquals(5, query.getMethod("run", Object[].class)
                    .invoke(function, (Object) new Object[]{"{\"sales\": [3, 5, 8]}", "$.sales[1]"}));
        } finally {
            System.clearProperty("javascript_engine");
        }
    }

    @Test
    public void toDate() {
        // With one argument the text is parsed without a pattern; the next cases supply a pattern,
        // including hours and minutes.
        assertEquals("2024-05-06", day(calculator.eval(new TODATE(), "2024-05-06")));
        assertEquals("2024-05-06", day(calculator.eval(new TODATE(), "06/05/2024", "dd/MM/yyyy")));
        assertEquals("2024-05-06 13:45", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
                calculator.eval(new TODATE(), "06/05/2024 13:45", "dd/MM/yyyy HH:mm")));
        // The fr locale lets the pattern d MMMM yyyy read the French month name mai.
        assertEquals("2024-05-06", day(calculator.eval(new TODATE(), "6 mai 2024", "d MMMM yyyy", "fr")));
    }

    @Test(expected = DateFormulaTerminationException.class)
    public void toDateWithWrongPattern() {
        // Text that does not match the given pattern throws instead of returning a marker.
        calculator.eval(new TODATE(), "2024-05-06", "dd/MM/yyyy");
    }

    @Test(expected = DateFormulaTerminationException.class)
    public void toDateWithWrongLocaleText() {
        // An English month name read under the fr locale also throws.
        calculator.eval(new TODATE(), "6 May 2024", "d MMMM yyyy", "fr");
    }
}
