/*
 * Base callback whose error handler does nothing, so subclasses implement only callback.
 */
package com.evdevel.apctools;

public abstract class GenericCallbackImpl<T> implements GenericCallback<T> {

    @Override
    public void error(Exception exception) {

    }
}
