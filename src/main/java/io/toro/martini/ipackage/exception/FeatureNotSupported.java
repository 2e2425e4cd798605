/*
 * Declares an unchecked exception with only a default constructor.
 */
package io.toro.martini.ipackage.exception;

public final class FeatureNotSupported extends RuntimeException {
}
