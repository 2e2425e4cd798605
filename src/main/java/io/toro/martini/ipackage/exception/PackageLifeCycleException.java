/*
 * Unchecked base for lifecycle failures, so callers need not declare it. Subclasses add component
 * or state detail.
 */
package io.toro.martini.ipackage.exception;

public class PackageLifeCycleException extends RuntimeException {

    public PackageLifeCycleException(String message) {
        super(message);
    }

    public PackageLifeCycleException(Throwable cause) {
        super(cause);
    }

    public PackageLifeCycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
