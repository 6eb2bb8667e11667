/*
 * Abstract store of string values addressed by an integer index, with storage supplied by
 * subclasses.
 */
package com.syvimex.OHA;

public abstract class OhaValueStore {
    public abstract void setValue(int i, String value);

    public abstract String getValue(int i);
}
