/*
 * Delivers an asynchronous result of type T, or the exception that stopped it.
 */
package com.evdevel.apctools;

public interface GenericCallback<T> {
    void callback(T object);
    void error(Exception exception);
}
