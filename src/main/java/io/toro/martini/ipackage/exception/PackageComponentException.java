/*
 * Lifecycle exception that also carries the component that raised it. The component is checked for
 * null after the message is set, so a null component throws NullPointerException rather than
 * creating this exception.
 */
package io.toro.martini.ipackage.exception;

import io.toro.martini.ipackage.PackageComponent;

import java.util.Objects;

public final class PackageComponentException extends PackageLifeCycleException {

    private final PackageComponent packageComponent;

    public PackageComponentException(PackageComponent packageComponent, String message) {
        super(message);
        this.packageComponent = Objects.requireNonNull(packageComponent, "packageComponent is null");
    }

    public PackageComponent getPackageComponent() {
        return this.packageComponent;
    }
}
