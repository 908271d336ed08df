package com.cynovio.android;

/**
 * The zone of the maker's servers that a service talks to.
 */
public enum ServiceZone {
    REAL
}
