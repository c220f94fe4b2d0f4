/*
 * Stand-in for Attributes of the AndroidSwipeLayout library (com.daimajia.swipe:library), which is
 * not served. Written for this app from its callers; only what they use.
 */
package com.daimajia.swipe.util;

/**
 * The library's Mode also has Multiple; this stub defines Single only.
 */
public class Attributes {

    /** Single: at most one row of an adapter is open. */
    public enum Mode { Single }
}
