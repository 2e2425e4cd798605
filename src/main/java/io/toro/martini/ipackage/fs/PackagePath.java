/*
 * Declares a path interface with no members.
 */
package io.toro.martini.ipackage.fs;

public interface PackagePath {
}
