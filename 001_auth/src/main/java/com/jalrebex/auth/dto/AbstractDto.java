package com.jalrebex.auth.dto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.jalrebex.auth.client.Mapper;
import com.jalrebex.auth.exception.DtoValidationException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract DTO implements utility methods required by all DTO classes
 *
 */
public abstract class AbstractDto {
  private static final Logger log = LogManager.getLogger(AbstractDto.class);

  // All available timezones (used for validating the input)
  private static final Set<String> AVAILABLE_TIMEZONES = ImmutableSet.copyOf(TimeZone.getAvailableIDs());

  // The "Identifier" of ECMAScript is conservative.  It is a subset of UTF-16, which allows for funky identifiers.  For
  // Opus, an identifier will follow C identifier rules.
  private static Pattern ECMASCRIPT_ID = Pattern.compile("^[$_A-Za-z][$_A-Za-z0-9]*$");
  /**
   * One shared mapper, used by fromMap and deepCopy.
   */
  private static final ObjectMapper MAPPER = Mapper.JSON.getObjectMapper();

  /**
   * Implementers of abstract dtos should return null if the id is auto generated
   * 
   * @return the id of the object
   * 
   */
  public abstract UUID getId();

  /**
   * Implementers should throw a DtoValidationException if the dto isn't valid
   */
  public abstract void validate();

  /**
   * Validates the standard set of rules where an error message is needed only when the condition is false. Throws a dto
   * validation error if the check was false.
   * 
   * @param condition the condition to evaluate
   * @param message a format string for the error message
   * @param args additional params for the format message
   */
  public static void validate(boolean condition, String message, Object... args) {
    // The message is formatted only on failure.
    if (!condition) {
      validationError(message, args);
    }
  }

  public static void validateIsNotNull(Object object, String name) {
    validate(object != null, "%s must not be null.", name);
  }

  public static void validateIsNotBlank(String string, String name) {
    // null, "" and "   " all fail.
    validate(!StringUtils.isBlank(string), "%s must not be null, empty, or whitespace.", name);
  }

  public static void validateIsEcmascriptIdentifier(String string, String name) {
    // Null is checked first because Pattern.matcher(null) throws NullPointerException.
    validateIsNotNull(string, name);
    Matcher matcher = ECMASCRIPT_ID.matcher(string);

    // The pattern is anchored at both ends, so find() needs a whole-string match. "a-b" and ""
    // fail; "$x_1" passes.
    validate(matcher.find(), "%s must be an ECMAScript identifier.", name);
  }

  /**
   * Throws a detailed DtoValidationException with a formatted detail message
   * 
   * @param message a format string
   * @param args an array of arguments, mapping to the %s in the format string
   */
  public static void validationError(String message, Object... args) {
    // Always throws, despite the void return type.
    throw new DtoValidationException(String.format(message, args));
  }

  /**
   * Validates that a locale string corresponds to a valid locale in java
   * 
   * @param localeString localestring to validate
   * @throws DtoValidationException if the locale string is not a valid locale
   */
  public static void validateLocale(String localeString) {
    try {
      // Accepts any string LocaleUtils can parse, such as "en_US". A parse failure becomes a
      // DtoValidationException, with the original cause logged.
      LocaleUtils.toLocale(localeString);
    } catch (IllegalArgumentException exc) {
      String message = localeString + " is not a supported locale";
      log.warn(message, exc);
      validationError("%s", message);
    }
  }

  /**
   * Validates that the timezone is valid
   * 
   * @param timezoneString the timezone to validate
   * @throws DtoValidationException if the timezone string is not a valid timezone
   */
  public static void validateTimezone(String timezoneString) {
    // Exact, case-sensitive match against JVM zone IDs such as "America/Chicago". null fails.
    if (!AVAILABLE_TIMEZONES.contains(timezoneString)) {
      validationError("Invalid timezone: %s", timezoneString);
    }
  }

  /**
   * Jackson throws IllegalArgumentException when the map does not fit the target class.
   */
  public static <T extends AbstractDto> T fromMap(Map<String, Object> map, Class<T> clazz) {
    return MAPPER.convertValue(map, clazz);
  }


  /**
   * Round-trips through JSON, so only serialized properties survive. Returns null if that fails;
   * the cast to T is unchecked.
   */
  public <T extends AbstractDto> T deepCopy() {
    try {
      return (T) MAPPER.readValue(MAPPER.writeValueAsString(this), this.getClass());
    } catch (IOException exc) {
      log.error("AbstractDto::deepCopy actually failed!", exc);
      return null;
    }
  }
}
