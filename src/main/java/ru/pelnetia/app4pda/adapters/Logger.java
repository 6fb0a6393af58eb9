/*
 * Callback that receives a single text message to log.
 */
package ru.pelnetia.app4pda.adapters;

public interface Logger {
    public void log(String message);
}
