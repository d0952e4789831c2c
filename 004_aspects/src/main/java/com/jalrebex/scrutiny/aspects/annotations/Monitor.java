package com.jalrebex.scrutiny.aspects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker to indicate that a method should be monitored in
 * some way or another
 *
 * This is used in an aspectJ pointcut rule. See AggregatingMethodMonitor
 * for an example implementation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Monitor { }
