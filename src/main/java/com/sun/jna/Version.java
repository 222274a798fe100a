/*
 * Holds two string constants for the library version and native version.
 */
package com.sun.jna;

interface Version {
    String VERSION =
        "TEMPLATE";
    String VERSION_NATIVE = "TEMPLATE";
}
