/*
 * Evaluates the script text in args[1] against content taken from args[0] and converts the result
 * to Java values. Both strings are inserted into SCRIPT_TXT, which binds the content to $, calls
 * the key if it is a function and returns {key: result}. A V8 runtime is used when SUPPORT_J2V8 is
 * true, otherwise a Nashorn engine from ScriptFactory. Both paths retry once with the content
 * quoted when it fails as script, and both turn scalars into Java values, arrays into FArray and
 * objects into strings.
 */
package com.fr.function;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptExecutionException;
import com.eclipsesource.v8.V8Value;
import com.fr.general.FArray;
import com.fr.general.GeneralUtils;
import com.fr.invoke.Reflect;
import com.fr.invoke.ReflectException;
import com.fr.script.AbstractFunction;
import com.fr.script.ScriptFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class QUERY extends AbstractFunction {

    /**
     * The key comes first: for key $.a and content {a:1}, the script is (function($){var key =
     * $.a; ...})({a:1}) and its result holds key 1.
     */
    private static final String SCRIPT_TXT = "(function($){var key = %s; var result = typeof key == 'function' ? key() : key; return {key : result};})(%s)";

    /**
     * Decided once when the class loads, so every call uses the same engine.
     */
    private static final boolean SUPPORT_J2V8 = isSupportJ2v8();

    public static boolean isSupportJ2v8() {
        // Setting the system property javascript_engine to nashorn forces the Nashorn path without
        // trying V8.
        if ("nashorn".equals(System.getProperty("javascript_engine"))) {
            return false;
        }

        V8 runtime;
        try {
            runtime = V8.createV8Runtime();
        } catch (IllegalStateException e) {
            return false;
        }

        // The probe runtime only tests that V8 can start and is freed at once.
        runtime.release();

        return true;
    }

    @Override
    public Object run(Object[] args) {
        // Fewer than two arguments, or blank content, yield Primitive.NULL.
        if (ArrayUtils.getLength(args) < 2) {
            return Primitive.NULL;
        }
        Object array = args[0];
        String content;
        if (array instanceof FArray) {
            // An FArray's text is wrapped in brackets so the script receives array literal text.
            content = "[" + array.toString() + "]";
        } else {
            content = GeneralUtils.objectToString(array);
        }
        if (StringUtils.isBlank(content)) {
            return Primitive.NULL;
        }
        Object finalObject = Primitive.NULL;

        String key = GeneralUtils.objectToString(args[1]);
        if (SUPPORT_J2V8) {
            finalObject = getFinalObjectByV8(content, key);
        } else {
            try {
                finalObject = getFinalObjectByNashorn(content, key);
            } catch (ScriptException e) {
                log(e.getMessage(), e);
            } catch (AssertionError e) {
                log(e.getMessage());
                finalObject = Primitive.ERROR_VALUE;
            }
        }
        return finalObject;
    }

    private Object getFinalObjectByV8(String content, String key) {
        Object finalObject = Primitive.NULL;
        // A fresh runtime is made per call; a script error that survives the retry is logged and
        // the result stays Primitive.NULL.
        V8 runtime = V8.createV8Runtime();
        try {
            finalObject = getFinalObject(runtime, content, key);
        } catch (V8ScriptExecutionException e) {
            log(e.getMessage(), e);
        } finally {
            // Released with true; getFinalObject releases each object and array it fetches before
            // this point.
            runtime.release(true);
        }
        return finalObject;
    }

    private Object getFinalObject(V8 runtime, String content, String key) {
        V8Object o;
        try {
            o = runtime.executeObjectScript(String.format(SCRIPT_TXT, key, content));
        } catch (V8ScriptExecutionException e) {
            // 内容无法作为脚本执行时，按字符串重试
            content = "\"" + content + "\"";
            // For example, content hello world is not valid script, so the retry evaluates "hello
            // world" and $ is that string.
            o = runtime.executeObjectScript(String.format(SCRIPT_TXT, key, content));
        }

        Object finalObject = Primitive.NULL;
        // Only integer, double, boolean, string, object and array results are converted;
        // undefined, null or any other type leaves Primitive.NULL.
        int valueType = o.getType("key");
        if (valueType == V8Value.INTEGER) {
            finalObject = o.getInteger("key");
        } else if (valueType == V8Value.DOUBLE) {
            finalObject = o.getDouble("key");
        } else if (valueType == V8Value.BOOLEAN) {
            finalObject = o.getBoolean("key");
        } else if (valueType == V8Value.STRING) {
            finalObject = o.getString("key");
        } else if(valueType == V8Value.V8_OBJECT ){
            V8Object finalValue = o.getObject("key");
            // Nested JavaScript objects come back as their string form, not as maps.
            finalObject = finalValue.toString();
            finalValue.release();
        } else if (valueType == V8Value.V8_ARRAY) {
            V8Array finalValue = o.getArray("key");
            FArray list = new FArray();
            int len =finalValue.length();
            for(int i = 0; i < len; i++){
                // Elements of other types, such as null, are skipped, so the FArray can be shorter
                // than the script array.
                int type = finalValue.getType(i);
                if (type == V8Value.INTEGER) {
                    list.add(finalValue.getInteger(i));
                } else if (type == V8Value.DOUBLE) {
                    list.add(finalValue.getDouble(i));
                } else if (type == V8Value.BOOLEAN) {
                    list.add(finalValue.getBoolean(i));
                } else if (type == V8Value.STRING) {
                    list.add(finalValue.getString(i));
                }else if(type == V8Value.V8_OBJECT ){
                    V8Object element = finalValue.getObject(i);
                    list.add(element.toString());
                    element.release();
                }else if(type == V8Value.V8_ARRAY){
                    V8Array element = finalValue.getArray(i);
                    list.add(element.toString());
                    element.release();
                }
            }
            finalValue.release();
            finalObject = list;
        }
        o.release();
        return finalObject;
    }

    private Object getFinalObjectByNashorn(String content, String key) throws ScriptException {
        ScriptEngine engineNashorn = ScriptFactory.newScriptEngine();
        Map evalMap;
        try {
            // A second ScriptException propagates to run, which logs it and returns
            // Primitive.NULL; an AssertionError there gives ERROR_VALUE instead.
            evalMap = (Map) engineNashorn.eval(String.format(SCRIPT_TXT, key, content));
        } catch (ScriptException e) {
            content = "\"" + content + "\"";
            evalMap = (Map) engineNashorn.eval(String.format(SCRIPT_TXT, key, content));
        }
        Object finalObject = evalMap.get("key");
        if (finalObject instanceof Integer) {
            return finalObject;
        }
        if (finalObject instanceof Double) {
            return finalObject;
        }
        if (finalObject instanceof Boolean) {
            return finalObject;
        }
        if (finalObject instanceof String) {
            return finalObject;
        }
        if (finalObject instanceof Map) {
            if (isArray(finalObject)) {
                // The map's keys are index strings; comparing them as ints keeps the order
                // 0,1,...,9,10 instead of the text order 0,1,10,2.
                TreeMap finalMap = new TreeMap(Comparator.comparingInt(index -> Integer.parseInt(index.toString())));
                finalMap.putAll((Map) finalObject);
                FArray list = new FArray();
                Iterator iterator = finalMap.values().iterator();
                while (iterator.hasNext()) {
                    // Integer, Double, Boolean and String elements are kept as they are, and
                    // element types other than Map are dropped.
                    finalObject = iterator.next();
                    if (finalObject instanceof Integer) {
                        list.add(finalObject);
                    } else if (finalObject instanceof Double) {
                        list.add(finalObject);
                    } else if (finalObject instanceof Boolean) {
                        list.add(finalObject);
                    } else if (finalObject instanceof String) {
                        list.add(finalObject);
                    } else if (finalObject instanceof Map) {
                        // {}形式json, 转成String处理
                        list.add(GeneralUtils.objectToString(finalObject));
                    }
                }
                return list;
            } else {
                // {}形式json, 转成String处理
                return GeneralUtils.objectToString(finalObject);
            }
        }
        // A top-level value of any other type, such as a Long or null, is returned unchanged.
        return finalObject;
    }

    /**
     * Calls isArray on the script object by reflection; if the call fails with ReflectException,
     * the object is treated as a plain map.
     */
    private boolean isArray(Object finalObject) {
        try {
            return ((Boolean) Reflect.on(finalObject).call("isArray").get()).booleanValue();
        } catch (ReflectException e) {
        }
        return false;
    }
}
