/*
 * Declares a reset hook; Counter implements it by resetting its windowed accumulator.
 */
package com.jalrebex.scrutiny.providers;

public interface Resettable {
    void reset();
}
