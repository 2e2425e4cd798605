/*
 * Names the four lifecycle actions that events and collected exceptions are keyed by.
 */
package io.toro.martini.ipackage;

public enum PackageLifecycleEventType {
    LOAD, UNLOAD, START, STOP
}
