/*
 * Boxes one value in a public field that holders can read or replace.
 */
package com.ixrato.clupdate.tools;

public class ByRef<T> {
    public T value;

    public ByRef(T value) {
        this.value = value;
    }
}
