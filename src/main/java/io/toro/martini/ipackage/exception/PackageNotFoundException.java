/*
 * Unchecked exception that does not extend PackageLifeCycleException.
 */
package io.toro.martini.ipackage.exception;

public final class PackageNotFoundException extends RuntimeException {

    public PackageNotFoundException(String message) {
        super(message);
    }
}
