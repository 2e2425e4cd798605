/*
 * An exception that reports several package components failing at once, each paired with its
 * throwable. The message is the reason, then " -> ", then the map's toString; for reason "X" and
 * one entry it reads "X -> {component=error}". The map is copied on construction and on each read,
 * so callers cannot change the stored contents.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MultiplePackageComponentLifeCycleException extends PackageLifeCycleException {

    private final Map<PackageComponent, Throwable> componentExceptions;

    public MultiplePackageComponentLifeCycleException(Map<PackageComponent, Throwable> componentExceptions, String reason) {
        // The null check runs inside the super call because super must come first, so a null map
        // fails before any message is built.
        super(buildReason(Objects.requireNonNull(componentExceptions, "Component exceptions is null"), reason));
        this.componentExceptions = new HashMap<>(componentExceptions);
    }

    public MultiplePackageComponentLifeCycleException(Map<PackageComponent, Throwable> componentExceptions) {
        this(componentExceptions, "Multiple Package component exception found");
    }

    public Map<PackageComponent, Throwable> getComponentExceptions() {
        return new HashMap<>(componentExceptions);
    }

    private static String buildReason(Map<PackageComponent, Throwable> componentExceptions, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append(reason);
        sb.append(" -> ");
        sb.append(componentExceptions.toString());

        return sb.toString();
    }
}
