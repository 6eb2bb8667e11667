/*
 * Holds two public mutable flags that both start false.
 */
package com.syvimex.home;

public class PageFlags {
    public boolean isActive = false;
    public boolean isPending = false;
}
