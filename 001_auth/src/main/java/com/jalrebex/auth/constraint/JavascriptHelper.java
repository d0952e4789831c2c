package com.jalrebex.auth.constraint;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Helpers for evaluating Javascript in a restricted Nashorn engine. */
public final class JavascriptHelper {
    private final static Logger log = LogManager.getLogger(JavascriptHelper.class);

    /**
     * One engine serves every call and every thread; each call passes its own bindings.
     */
    private final static ScriptEngine ENGINE;
    private final static String PREAMBLE;
    /**
     * Runs the time-limited evaluations; at most four run at once. Its threads are daemons, so they
     * don't keep an application running.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactoryBuilder().setDaemon(true).build());

    private final static ObjectMapper MAPPER = new ObjectMapper();

    static {

        try {
            NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
            // The --no-java option and a class filter that rejects every name keep scripts from
            // reaching Java classes.
            ENGINE = factory.getScriptEngine(new String[] { "--no-java" }, null, className -> false);
        } catch (NoClassDefFoundError exc) {
            throw new Error("AuthServiceClient uses the 'Nashorn' Javascript interpreter of the org.openjdk.nashorn:nashorn-core dependency, and couldn't find it. Please add that dependency.", exc);
        }

        // Each of these builtins is shadowed by a var that throws when called. The preamble runs
        // before the expression.
        List<String> fns = Arrays.asList(new String[] {
                "print", "load", "loadWithNewGlobal", "exit", "quit"
        });
        PREAMBLE = fns.stream()
                .map(f -> String.format("var %s = function() {throw '%s() disabled for security reasons';}%n", f,f))
                .collect(Collectors.joining(""));

    }

    static {
        // Sorts plain Map entries by key; mirror objects are sorted by their own serializer.
        MAPPER.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        SimpleModule module = new SimpleModule();
        module.addSerializer(ScriptObjectMirror.class, new ScriptObjectMirrorSerializer());
        MAPPER.registerModule(module);
    }

    private JavascriptHelper() {}

    /**
     * Evaluates Javascript expression against bindings.
     *
     * @param javascript
     * @param bindings
     * @return result of evaluating the Javascript expression
     * @throws ScriptException
     */
    public static Object eval(String javascript, Bindings bindings) throws ScriptException {

        return evalHelper(javascript, bindings, false);

    }

    /**
     * Evaluates Javascript expression against an empty set of bindings.
     * Further reiterates the point that the expression must be trusted.
     *
     * @see {@link #eval(String, Bindings)}
     *
     * @param javascript
     * @return result of evaluating the Javascript expression
     * @throws ScriptException
     */
    public static Object eval(String javascript) throws ScriptException {

        return evalHelper(javascript, new SimpleBindings(), false);

    }

    /**
     * Evaluates Javascript expression against bindings.
     *
     * This method is safer than the {@link #eval(String, Bindings)}: dangerous
     * builtins are disabled and evaluation is limited to one second.
     *
     * @param javascript
     * @param bindings
     * @return result of evaluating the Javascript expression
     * @throws ScriptException
     */
    public static Object evalSafe(String javascript, Bindings bindings) throws ScriptException {

        return evalHelper(javascript, bindings, true);

    }

    // if safe creates preamble to disable dangerous builtins
    private static Object evalHelper(String javascript, Bindings bindings, boolean safe) throws ScriptException {

        // E.g. "1+2" becomes "var result = 1+2; result;", whose last value is the script's result.
        // The preamble is prepended only when the flag is true, as it is from evalSafe.
        String s = String.format("%svar result = %s; result;%n", (safe ? PREAMBLE : ""), javascript);
        // The pool thread running the script, while it runs.
        Thread[] running = new Thread[1];
        Callable<Object> callable = () -> {
            synchronized (running) {
                running[0] = Thread.currentThread();
            }
            try {
                return ENGINE.eval(s, bindings);
            } finally {
                synchronized (running) {
                    running[0] = null;
                }
            }
        };

        try {
            // Only the flagged path runs on the pool, limited to 1000 ms. Any failure, including
            // the timeout, is rethrown as ScriptException.
            if(safe) {
                try {
                    return new SimpleTimeLimiter(executor).callWithTimeout(callable, 1000L, TimeUnit.MILLISECONDS, true);
                } catch (UncheckedTimeoutException timeout) {
                    // Nashorn ignores interrupts, so a script still running is stopped; otherwise
                    // it would keep its pool thread busy forever.
                    synchronized (running) {
                        if (running[0] != null) {
                            running[0].stop();
                        }
                    }
                    throw timeout;
                }
            } else {
                return callable.call(); // trusted code runs without a time limit
            }
        } catch (Exception exc) { throw new ScriptException(exc); }
    }

    /**
     * Evaluate a Javascript String into a Function.
     *
     * @param javascript
     * @return a function
     */
    public static ScriptObjectMirror evalFunction(String javascript) throws ScriptException {

        // Runs in the engine's default context, with no preamble and no time limit. Any value that
        // is not a function, including null, makes it throw ScriptException.
        Object obj = ENGINE.eval(javascript);
        if (obj instanceof ScriptObjectMirror) {
            ScriptObjectMirror f = (ScriptObjectMirror) obj;
            if (f.isFunction()) {
                return f;
            }
        }
        throw new ScriptException(String.format("\"%s\" does not evaluate to a Function", javascript));
    }

    /** Returns true iff the given String is a valid Javascript variable */
    public static boolean validIdentifier(String s) {
        // The character check comes first, so only a single name is ever placed in the compiled
        // declaration. Compiling then rejects reserved words such as "class" and bad escapes. The
        // code is compiled, not run.
        if (s == null || !identifierCharacters(s)) {
            return false;
        }
        try {
            ((Compilable) ENGINE).compile("var " + s + " = 1;");
            return true;
        } catch (ScriptException se) {
            return false;
        }
    }

    // identifier characters only (backslash allowed for unicode escapes); syntax is checked by the compiler
    private static boolean identifierCharacters(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash may appear anywhere, including first, for Unicode escape sequences.
            boolean ok = c == '\\' || (i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Substitutes Java bindings in the form ${name} in a string.
     *
     * Supports a special substitution for arrays: an array will be
     * substituted as a comma separated list enclosed in brackets.
     *
     * Note that when the bindings are added, they must already be substituted with
     * js values prior to this step.  Otherwise values which look js will be
     * substituted as raw js.
     *
     * @param str
     * @param bindings
     * @return the substituted String
     */
    static String substituteString(String str, Bindings bindings) {
        Bindings finalBindings = new SimpleBindings();

        for (Entry<String, Object> binding : bindings.entrySet()) {
            Object value = binding.getValue();
            String key = binding.getKey();
            // Arrays become literal text joined from each element's toString, without quotes:
            // string elements a and b give "[a,b]". A null element throws NullPointerException.
            if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {

                finalBindings.put(key, arrayToString((ScriptObjectMirror) value));
            } else {
                finalBindings.put(key, value);
            }
        }
        // Placeholders with no matching binding are left as written.
        return new StrSubstitutor(finalBindings).replace(str);
    }

    /**
     * A ScriptObjectMirror array is a special java object which does not create a
     * nice string representation when calling toString().  This function is
     * necessary to feed in raw JS from a binding.
     *
     * @param array as {@link ScriptObjectMirror}
     * @return String representation of array suitable for javascript
     */
    private static String arrayToString(ScriptObjectMirror array) {
        List<Object> values = new ArrayList<>(array.values());
        return "[" + values.stream()
                .map(Object::toString)
                .collect(Collectors.joining(",")) + "]";
    }

    /**
     * Creates a set of JS bindings with a handful of valid {@link String},
     * {@link Integer} and {@link ScriptObjectMirror} values from a
     * {@code Map<String, Object>}
     *
     * @param inputBindings
     * @return set of bindings
     */
    public static Bindings prepareBindings(Map<String, Object> inputBindings) {
        Bindings bindings = new SimpleBindings();

        inputBindings.forEach((key, value) -> {
            // String, Integer and null pass through. Lists become JS arrays, and the key is left
            // out if that fails. Anything else, e.g. a Long, becomes its toString.
            if (value instanceof String || value instanceof Integer || value == null) {
                bindings.put(key, value);
            } else if (value instanceof List) {
                newArray((List<?>) value).ifPresent(array -> bindings.put(key, array));
            } else {
                bindings.put(key, value.toString());
            }
        });

        return bindings;
    }

    /**
     * Returns an empty set of {@link Bindings}
     *
     * @return empty {@link Bindings}
     */
    static Bindings emptyBindings() {
        return new SimpleBindings();
    }

    /**
     * Creates as JS array as a {@link ScriptObjectMirror}
     *
     * @param values values
     * @return array
     */
    static Optional<ScriptObjectMirror> newArray(List<?> values) {
        // Integers stay bare and everything else is quoted, so a list of "a", 2 and null yields
        // ["a",2,"null"].
        List<String> javascriptValues = values
                .stream()
                .map(JavascriptHelper::javascriptRepr)
                .collect(Collectors.toList());

        try {
            return Optional.of((ScriptObjectMirror) ENGINE.eval(String.format("[%s]", String.join(",", javascriptValues))));
        } catch (ScriptException se) {
            // Failure is logged and reported as empty rather than thrown.
            log.error("Unexpected ScriptException", se);
            return Optional.empty();
        }
    }

    /**
     * Returns Javascript representation of a (valid) given value
     *
     * @param value value
     * @return Javascript representation
     */
    static String javascriptRepr(Object value) {
        if (value instanceof String) return quote(value);
        if (value instanceof Integer) return value.toString();
        return quote(value);
    }

    // Javascript string literal with quotes, backslashes and line breaks escaped
    private static String quote(Object value) {
        // Backslashes are escaped first; otherwise the backslashes added before quotes and line
        // breaks would be doubled.
        String escaped = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        return "\"" + escaped + "\"";
    }

    /**
     * converts the given {@link ScriptObjectMirror} into a canonical (ordered)
     * Javascript String
     *
     * @param scriptObjectMirror mirror to convert
     * @return Javascript String
     * @throws JsonProcessingException
     */
    public static String toJavascript(ScriptObjectMirror scriptObjectMirror) throws JsonProcessingException {
        // Output is JSON with object keys sorted, so equal objects give equal strings.
        return MAPPER.writer().writeValueAsString(scriptObjectMirror);
    }

    public static List<Object> toList(ScriptObjectMirror scriptObjectMirror) {
        if(scriptObjectMirror.isArray()) {
            return new ArrayList<>(scriptObjectMirror.values());
        } else {
            throw new AssertionError("ScriptObjectMirror is not an Array");
        }
    }

    /* custom serializer for complete control over what is serialized */
    private static class ScriptObjectMirrorSerializer extends StdSerializer<ScriptObjectMirror> {
        static final long serialVersionUID = 1L;

        ScriptObjectMirrorSerializer() {
            this(null);
        }

        ScriptObjectMirrorSerializer(Class<ScriptObjectMirror> t) {
            super(t);
        }

        @Override
        public void serialize(ScriptObjectMirror value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if(value.isArray()) {
                serializeArray(value, gen);
            } else {
                serializeObject(value, gen);
            }
        }

        private void serializeArray(ScriptObjectMirror value, JsonGenerator gen) throws IOException {
            gen.writeStartArray();
            // Only String, number, Boolean and null elements are written. Others are omitted, so
            // the output can be shorter than size().
            for (int i=0; i<value.size(); i++) {
                Object slot = value.getSlot(i);
                if (slot instanceof String) {
                    gen.writeString((String) slot);
                } else if (slot instanceof Integer) {
                    gen.writeNumber((int) slot);
                } else if (slot instanceof Number) {
                    gen.writeNumber(((Number) slot).doubleValue());
                } else if (slot instanceof Boolean) {
                    gen.writeBoolean((boolean) slot);
                } else if (slot == null) {
                    gen.writeNull();
                }
            }

            gen.writeEndArray();
        }

        private void serializeObject(ScriptObjectMirror value, JsonGenerator gen) throws IOException {
            gen.writeStartObject();

            // sort for canonical
            final List<String> keys = value.keySet()
                    .stream()
                    .sorted()
                    .collect(Collectors.toList());

            // Nested mirrors go back through the mapper and so through this serializer. Fields of
            // other types are omitted.
            for (String field : keys) {
                Object o = value.get(field);
                if (o instanceof String) {
                    gen.writeStringField(field, (String) o);
                } else if(o instanceof Integer) {
                    gen.writeNumberField(field, (int) o);
                } else if(o instanceof Number) {
                    gen.writeNumberField(field, ((Number) o).doubleValue());
                } else if(o instanceof Boolean) {
                    gen.writeBooleanField(field, (boolean) o);
                } else if(o == null) {
                    gen.writeNullField(field);
                } else if(o instanceof ScriptObjectMirror) {
                    gen.writeObjectField(field, o);
                }
            }

            gen.writeEndObject();
        }
    }
}
