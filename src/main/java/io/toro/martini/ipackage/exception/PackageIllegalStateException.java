/*
 * Lifecycle exception for a disallowed state. The first constructor appends the actual and allowed
 * states, e.g. "load: state is LOADING, expected one of [UNLOADED, LOAD_FAILED]".
 */
package io.toro.martini.ipackage.exception;

import io.toro.martini.ipackage.PackageState;

import java.util.Collection;

public final class PackageIllegalStateException extends PackageLifeCycleException {

    public PackageIllegalStateException(Collection<PackageState> allowedStates, PackageState actualState, String message) {
        super(message + ": state is " + actualState + ", expected one of " + allowedStates);
    }

    public PackageIllegalStateException(String message) {
        super(message);
    }
}
