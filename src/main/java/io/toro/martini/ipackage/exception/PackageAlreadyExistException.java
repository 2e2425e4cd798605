/*
 * Unchecked exception whose message puts the existing package's name in brackets.
 */
package io.toro.martini.ipackage.exception;

public final class PackageAlreadyExistException extends RuntimeException {

    public PackageAlreadyExistException(String packageName) {
        super("Martini Package [" + packageName + "] already exists");
    }
}
