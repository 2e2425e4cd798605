/*
 * Passes lifecycle events to a fixed list of listeners, calling each in list order for both before
 * and after notifications. Each call hands the listener an error consumer that stores whatever it
 * reports as a warning in the package's error collector, keyed by the event's action.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class DefaultPackageLifeCycleEventPublisher implements PackageLifeCycleEventPublisher {

    private final List<PackageLifeCycleListener> listeners;

    DefaultPackageLifeCycleEventPublisher(List<PackageLifeCycleListener> listeners) {
        // Copying the list means later changes to the caller's list have no effect here; a null
        // list fails at once with the message given.
        this.listeners = new ArrayList<>(Objects.requireNonNull(listeners, "listeners is null"));
    }

    @Override
    public void publishBefore(MartiniPackage martiniPackage, PackageLifecycleEventType action) {
        for (PackageLifeCycleListener listener : this.listeners) {
            listener.before(martiniPackage, action, warningConsumer(martiniPackage, action));
        }
    }

    @Override
    public void publishAfter(MartiniPackage martiniPackage, PackageLifecycleEventType action, Throwable exception) {
        for (PackageLifeCycleListener listener : this.listeners) {
            listener.after(martiniPackage, action, exception, warningConsumer(martiniPackage, action));
        }
    }

    /**
     * A new consumer is made for each listener call; reported problems go in as warnings, so they
     * stay out of the errors list.
     */
    private static PackageLifecyleErrorConsumer warningConsumer(MartiniPackage martiniPackage, PackageLifecycleEventType action) {
        return error -> martiniPackage.getErrorCollector().addWarning(action, error);
    }
}
