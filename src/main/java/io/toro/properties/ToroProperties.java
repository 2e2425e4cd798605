/*
 * Declares an empty final class with no members.
 */
package io.toro.properties;

public final class ToroProperties {
}
