package com.evdevel.apctools;

/**
 * Le callback par defaut. On peut l'overrider si on veut implementer
 * error du GenericCallback.
 */
public abstract class AbstractGenericCallback<T> implements GenericCallback<T> {

    /**
     * Empty on purpose: exceptions passed here are dropped unless a subclass overrides this
     * method. Being abstract, the class leaves the other GenericCallback methods to subclasses.
     */
    @Override
    public void error(Exception e) {

    }
}
