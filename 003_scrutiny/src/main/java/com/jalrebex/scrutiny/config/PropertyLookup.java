/*
 * Resolves named configuration values, preferring JVM system properties and falling back to an
 * environment map under the name upper-cased with dots turned into underscores. The public getters
 * differ only in what happens when neither source has the value: an exception, an empty Optional
 * or a default. Every lookup logs the value it found or the default it used.
 */
package com.jalrebex.scrutiny.config;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyLookup {
    private static Logger LOG = LoggerFactory.getLogger(PropertyLookup.class);

    /**
     * The process environment by default; any map can be supplied through the second constructor
     * instead.
     */
    private Map<String, String> environment;

    public PropertyLookup() {
        this(System.getenv());
    }

    public PropertyLookup(Map<String, String> environment) {
        this.environment = environment;
    }

    public String get(String propertyName) {
        return getProperty(propertyName, null, true); //Always returns non-null value if required==true.
    }

    public Optional<String> getOptional(String propertyName) {
        return Optional.ofNullable(getProperty(propertyName, null, false));
    }

    public String get(String propertyName, String defaultValue) {
        return getProperty(propertyName, defaultValue, false); //DefaultValue (even if NULL) is returned if property[K] not found.
    }

    public Long get(String propertyName, Long defaultValue) {
        // The default goes in as text so a missing property parses back to it; a present value
        // that is not a valid long, such as "5s", is logged and replaced by defaultValue.
        String stringValue = getProperty(propertyName, defaultValue.toString(), false);

        if (stringValue != null) {
            try {
                return Long.parseLong(stringValue);
            } catch (NumberFormatException ex) {
                String convertedPropertyName = getConvertedPropertyName(propertyName);
                LOG.warn("Scrutiny property [{}/{}] could not be parsed into a Long! Using default value [{}]",
                        propertyName, convertedPropertyName, defaultValue);
            }
        }

        return defaultValue; //If property found but not parsable as a Long, returns given defaultValue for that property.
    }

    private String getProperty(String propertyName, String defaultValue, boolean required) {
        // A system property wins whenever it is set, whatever the environment holds for the
        // converted name.
        String systemProperty = System.getProperty(propertyName);
        if (systemProperty == null){
            String convertedPropertyName = getConvertedPropertyName(propertyName);
            String envProperty = environment.get(convertedPropertyName);
            if (envProperty == null) {
                // Throwing here is why get(String) never returns null.
                if (required) {
                    throw new IllegalStateException("Scrutiny property [" + propertyName + "/" + convertedPropertyName + "] could not be found! [REQUIRED PROPERTY - MUST BE PROVIDED]");
                } else {
                    LOG.warn("Scrutiny property [{}/{}] could not be found! Using default value [{}]",
                            propertyName, convertedPropertyName, defaultValue);
                    return defaultValue;
                }
            }
            LOG.info("Scrutiny property [{}/{}] loaded with value [{}]", propertyName, convertedPropertyName, envProperty);
            return envProperty;
        }
        LOG.info("Scrutiny property [{}] loaded with value [{}]", propertyName, systemProperty);
        return systemProperty;
    }

    private String getConvertedPropertyName(String propertyName) {
        // For example, "scrutiny.topic" is looked up in the environment as SCRUTINY_TOPIC.
        return propertyName.toUpperCase().replace(".", "_");
    }
}
