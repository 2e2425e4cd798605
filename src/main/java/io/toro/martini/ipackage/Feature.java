/*
 * Declares a Feature interface with no members.
 */
package io.toro.martini.ipackage;

public interface Feature {
}
