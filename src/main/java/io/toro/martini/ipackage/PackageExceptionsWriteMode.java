/*
 * Three write modes for package exceptions: ALL, ERRORS and WARNINGS.
 */
package io.toro.martini.ipackage;

public enum PackageExceptionsWriteMode {
    ALL, ERRORS, WARNINGS
}
