/*
 * Checks that a row constraint string, evaluated as JavaScript, yields a flat object whose values
 * are strings, integers, doubles or single-type arrays of these. validate calls eval, which builds
 * bindings from the caller's map and lets extendBindings add placeholder values for every dotted
 * name the text mentions but the map lacks, so evaluation does not stop on an undefined name. The
 * result is then checked key by key through validateValue, which sends arrays and scalars to
 * separate checks. Every failure surfaces as an IllegalArgumentException built by error.
 */
package com.jalrebex.auth.constraint;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RowConstraintValidator {
  private static final Logger log = LogManager.getLogger(RowConstraintValidator.class);

  /**
   * Matches dotted name paths such as "user.org.id"; extendBindings splits each match on its dots.
   */
  private static Pattern ecmaScriptVarRef = Pattern.compile("[$_A-Za-z][$_A-Za-z0-9]*([.][$_A-Za-z][$_A-Za-z0-9]*)*");

  private RowConstraintValidator() {}

  public static void validate(final String constraint, final Map<String, Object> bindingsMap)
      throws IllegalArgumentException {
    Object obj = eval(constraint, bindingsMap);

    // For now, row constraints must be Javascript objects which map to:
    //  * Java String
    //  * Java Integer
    //  * Java Double
    // A row constraint **cannot** be a tree structure.  It is prohibited
    if (!(obj instanceof ScriptObjectMirror)) {
      throw error("Constraint \"%s\" does not evaluate to an object", constraint);
    }

    ScriptObjectMirror mirror = (ScriptObjectMirror)obj;
    // A ScriptObjectMirror also wraps arrays and functions, so these are rejected here with the
    // same message as any non-object result.
    if (mirror.isArray() || mirror.isFunction()) {
      throw error("Constraint \"%s\" does not evaluate to an object", constraint);
    }

    // Only own keys are checked, and passing false leaves out non-enumerable ones.
    Arrays.asList(mirror.getOwnKeys(false)).forEach(key -> {
      validateValue(constraint, key, mirror.get(key));
    });
  }

  private static Object eval(final String constraint, final Map<String, Object> bindingsMap)
      throws IllegalArgumentException {
    Bindings bindings = JavascriptHelper.prepareBindings(bindingsMap);
    extendBindings(bindings, constraint);
    try {
      return JavascriptHelper.evalSafe(constraint, bindings);
    } catch (ScriptException exc) {
      final String message =
          String.format("Constraint \"%s\" failed to evaluate, reason: \"%s\"", constraint, exc.getMessage());
      // The script exception is logged with its stack trace here because the thrown
      // IllegalArgumentException carries only the formatted message, not the cause.
      log.info(message, exc);
      throw error(message);
    }
  }

  private static void extendBindings(final Bindings bindings, final String constraint) {
    Matcher m = ecmaScriptVarRef.matcher(constraint);
    while (m.find()) {
      final String reference = m.group(0);
      List<String> ids = Arrays.asList(reference.split("\\."));

      // Walk hierarchy until either there are no more identifiers or there is an identifier unknown to the Bindings.
      Bindings b = bindings;
      // Descends only through values that are themselves Bindings; a name bound to a scalar stops
      // the walk and, through putIfAbsent below, keeps its value. For "user.org.id" with user
      // bound to Bindings that hold no org, the walk ends inside user with ids [org, id].
      while (!ids.isEmpty() && b.containsKey(ids.get(0)) && b.get(ids.get(0)) instanceof Bindings) {
        b = (Bindings)b.get(ids.get(0));
        ids = ids.subList(1, ids.size());
      }

      // If there are still unknown identifiers, add the first unknown identifier to the Bindings and recurse on the
      // remainder
      if (!ids.isEmpty()) {
        // Continuing that example, org is added inside user as {id: 0}.
        b.putIfAbsent(ids.get(0), dummyBinding(ids.subList(1, ids.size())));
      }
    }
  }

  private static Object dummyBinding(final List<String> ids) {
    if (ids.isEmpty()) {
      // The leaf placeholder is 0, so the path ["b", "c"] becomes {b: {c: 0}}.
      return new Integer(0);
    }

    Bindings result = new SimpleBindings();
    result.put(ids.get(0), dummyBinding(ids.subList(1, ids.size())));

    return result;
  }

  private static void validateValue(final String constraint, final String key, final Object value)
      throws IllegalArgumentException {
    if (value instanceof ScriptObjectMirror) {
      validateMirrorValue(constraint, key, (ScriptObjectMirror)value);
    } else {
      validateScalarValue(constraint, key, value);
    }
  }

  private static void validateMirrorValue(final String constraint, final String key, final ScriptObjectMirror value)
      throws IllegalArgumentException {
    // Only arrays are allowed for now.
    if (value.isArray()) {
      // The array cannot have values of more than one type.
      Class<?> clazz = null;
      // Null slots are skipped, so [null, "a"] passes; the first non-null slot fixes the class,
      // and [1, "x"] fails on "x" because Integer and String differ.
      for (int i = 0; i < value.size(); i++) {
        final Object v = value.getSlot(i);
        if (v != null) {
          validateScalarValue(constraint, key, v);

          if (clazz == null) {
            clazz = v.getClass();
          } else if (v.getClass() != clazz) {
            throw error("Constraint \"%s\" key \"%s\" cannot be an array with multiple object types.", constraint,
                        key);
          }
        }
      }

      return;
    }

    // Any non-array mirror, such as a nested object or a function, is rejected so the constraint
    // stays one level deep.
    throw error("Constraint \"%s\" key \"%s\" cannot be a Javascript Object.", constraint, key);
  }

  private static void validateScalarValue(final String constraint, final String key, final Object value)
      throws IllegalArgumentException {
    if (value == null) {
      // Only a top-level null reaches this check, because array slots holding null are skipped
      // before this method is called.
      throw error("Constraint \"%s\" key \"%s\" has an unsupported value: \"null\"", constraint, key);
    }

    // Only primitives are allowed, for now.
    if (value instanceof String || value instanceof Double || value instanceof Integer) {
      return;
    }

    throw error("Constraint \"%s\" key \"%s\" has an unsupported type: \"%s\"", constraint, key, value.getClass());
  }

  private static IllegalArgumentException error(final String message, final Object... args) {
    // Returns rather than throws, so callers write throw error(...) and the compiler sees that
    // branch end.
    return new IllegalArgumentException(String.format(message, args));
  }
}
