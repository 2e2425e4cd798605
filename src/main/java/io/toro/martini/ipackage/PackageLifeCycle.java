/*
 * Drives one Martini package through load, start, stop and unload by moving a volatile state field
 * through transitional and settled states. Entering each transitional state publishes a before
 * event, and reaching its result publishes an after event. initialize() validates and then starts
 * the initializing components, and start() does the same with the running components; stop() and
 * destroy() stop those same lists in reverse order. start() loads first when the state is
 * loadable, and destroy() stops first when the state is stoppable; this works because every public
 * transition is synchronized and Java monitors are reentrant. Failures are recorded in the
 * package's error collector under the phase's event type and passed to the after event, and load
 * and start failures are also rethrown.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.exception.PackageIllegalStateException;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PackageLifeCycle {

    /**
     * Named after the package, so every log line from this lifecycle is tagged with the package
     * name.
     */
    private final Logger logger;

    /**
     * Volatile so that InternalStateView sees the latest state from threads that do not hold this
     * object's lock; only setState and the constructor write it.
     */
    private volatile PackageState packageState;

    /**
     * Handled by start() and stop(); order matters because components start first to last and stop
     * last to first.
     */
    private final List<PackageComponent> runningComponents;

    /**
     * Handled by initialize() and destroy(), with the same order: started first to last, stopped
     * last to first.
     */
    private final List<PackageComponent> initializingComponents;

    /**
     * Never null, because the constructor substitutes the no-op publisher.
     */
    private final PackageLifeCycleEventPublisher eventPublisher;

    private final MartiniPackage martiniPackage;

    /**
     * Validates every initializing component, then starts each in list order. On the first start
     * failure it rolls back every component tried so far and fails the whole load. Ends in LOADED
     * on success, or in LOAD_FAILED with a PackageLifeCycleException thrown.
     */
    public synchronized void initialize() throws PackageLifeCycleException {

        // Already loaded is a silent no-op, so a repeated call, including the one from start(),
        // publishes no events.
        if (PackageState.isLoaded(this.packageState)) {
            this.logger.debug("Martini Package already loaded");
            return;
        }

        final String action = "load";
        // A transitional state here means an earlier transition was left unfinished, and it is
        // reported as an AssertionError rather than an illegal-state exception.
        checkIsTransitionState(action);
        checkIsAllowableState(action, PackageState.LOADABLE_STATES);

        this.logger.trace("Loading Martini Package component");

        // Lets the package read this lifecycle's current state live; destroy() replaces this view
        // after a clean unload.
        this.martiniPackage.setLifeCycleStateViewer(new InternalStateView());
        // Stale LOAD errors and warnings from an earlier attempt are dropped before the new
        // attempt starts.
        this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.LOAD);

        final BiConsumer<PackageState, Throwable> eventListenerAction = (state, e) -> this.onLoad(state, e);

        // Publishes the LOAD before event through onLoad.
        setState(PackageState.LOADING, null, eventListenerAction);

        // With no components the state goes straight to LOADED, still clearing UNLOAD errors as a
        // normal successful load does.
        if (this.initializingComponents.isEmpty()) {
            this.logger.debug("Martini Package did not have any component to load. State will transition to '{}'",
                    PackageState.LOADED);
            this.errorCollector().clearErrors(PackageLifecycleEventType.UNLOAD);
            setState(PackageState.LOADED, null, eventListenerAction);
            return;
        }

        try {
            this.logger.trace("Validating all components in Martini Package");
            // Every component is validated before any is started, so a validation failure leaves
            // nothing started and needs no rollback.
            for (PackageComponent component : this.initializingComponents) {
                try {
                    component.validate();
                } catch (Throwable e) {
                    this.logger.error("Martini Package component '" + component.getName() + "' " +
                            "encountered an exception while validating", e);
                    throw e;
                }
            }
            this.logger.trace("Validation of components in Martini Package completed");

            final List<PackageComponent> usedComponents = new ArrayList<>();
            for (PackageComponent component : this.initializingComponents) {

                this.logger.trace("Registering Package component '{}' to rollback list", component.getName());
                // The component is added before its start() is called, so a component whose own
                // start throws is rolled back too. Example: for [A, B, C] where B throws, A and
                // then B are rolled back, and C is never started.
                usedComponents.add(component);
                this.logger.trace("Starting Martini Package component '{}'", component.getName());

                try {
                    component.start();
                    this.logger.trace("Martini Package component '{}' started", component.getName());
                } catch (Throwable e) {
                    this.logger.error("Martini Package component '" + component.getName() + "' did not start " +
                            "properly due to an exception. Rolling back all rollbackable Package components", e);
                    // Rollback errors are only logged, so every tried component gets its rollback
                    // attempt and the original start failure is what propagates.
                    for (PackageComponent usedComponent : usedComponents) {
                        this.logger.trace("Rolling back Martini Package component '{}'", usedComponent.getName());
                        try {
                            usedComponent.rollBack();
                            this.logger.trace("Martini Package component '{}' rolled back", usedComponent.getName());
                        } catch (Throwable e2) {
                            this.logger.warn("Martini Package component '" + usedComponent.getName() + "' did not rollback properly due to an exception", e2);
                        }
                    }
                    throw e;
                }
            }

        } catch (Throwable ex) {

            final PackageLifeCycleException packageLifeCycleException;
            // A component exception is wrapped with the component and package names, an existing
            // PackageLifeCycleException is reused as is, and anything else is wrapped with the
            // package name only.
            if (ex instanceof PackageComponentException) {
                final PackageComponentException componentException = (PackageComponentException) ex;
                packageLifeCycleException = new PackageLifeCycleException(
                        "There was a problem in initializing up Life Cycle '" + componentException.getPackageComponent().getName()
                                + "' in " +
                                "Martini Package '" + componentException.getPackageComponent().getMartiniPackage().getName() + "'",
                        ex);
            } else if (ex instanceof PackageLifeCycleException) {
                packageLifeCycleException = (PackageLifeCycleException) ex;
            } else {
                packageLifeCycleException = new PackageLifeCycleException("There was a problem in initializing up Life Cycle of Martini Package '" +
                        getMartiniPackage().getName() + "'",
                        ex);
            }
            // The error is added to the collector before LOAD_FAILED is set, and so before the
            // after event is published.
            this.errorCollector().addError(PackageLifecycleEventType.LOAD, packageLifeCycleException);
            setState(PackageState.LOAD_FAILED, packageLifeCycleException, eventListenerAction);
            throw packageLifeCycleException;
        }

        // A successful load discards errors left by an earlier failed unload.
        this.errorCollector().clearErrors(PackageLifecycleEventType.UNLOAD);
        setState(PackageState.LOADED, null, eventListenerAction);
    }

    /**
     * Stops the package first if it is still running, then stops the initializing components last
     * to first, collecting every failure instead of aborting. Ends in UNLOADED even when
     * components fail; their failures go to the collector and the UNLOAD after event and are not
     * rethrown.
     */
    public synchronized void destroy() {

        if (PackageState.isUnloaded(this.packageState)) {
            this.logger.debug("Martini Package already unloaded");
            return;
        }

        final String action = "unload";
        checkIsTransitionState(action);
        checkIsAllowableState(action, PackageState.UNLOADABLE_STATES);
        // Only UNLOAD errors are cleared here; LOAD errors and warnings are cleared only once the
        // unload succeeds.
        this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.UNLOAD);

        final BiConsumer<PackageState, Throwable> eventListener = (state, e) -> onUnload(state, e);

        this.logger.trace("Unloading Martini Package component");

        // The nested stop() publishes its own STOP before and after events and ends in LOADED
        // before the UNLOAD events begin.
        if (PackageState.isStoppable(this.packageState)) {
            this.logger.trace("Martini Package is in state '{}'. " +
                    "Attempting to stop before unloading", this.packageState);
            stop();
        }

        setState(PackageState.UNLOADING, null, eventListener);

        // With no components the state goes straight to UNLOADED, and the state viewer still
        // points at this lifecycle, unlike on the successful path below.
        if (this.initializingComponents.isEmpty()) {
            this.logger.debug("Martini Package did not have any component to unload. State will transition to '{}'",
                    PackageState.UNLOADED);
            this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.LOAD);
            setState(PackageState.UNLOADED, null, eventListener);
            return;
        }

        final Map<PackageComponent, Throwable> componentExceptions = new HashMap<>();

        if (!this.initializingComponents.isEmpty()) {
            // Walks backward, so components stop in reverse of their start order; for [A, B, C]
            // the order is C, B, A.
            for (int x = this.initializingComponents.size() - 1; x >= 0; x--) {
                final PackageComponent component = this.initializingComponents.get(x);
                this.logger.trace("Unloading Martini Package component '{}'", component.getName());
                try {
                    component.stop();
                    this.logger.trace("Martini Package component '{}' unloaded", component.getName());
                } catch (Throwable e) {
                    this.logger.error("Martini Package component '" + component.getName() + "' did not unload gracefully due to an exception", e);
                    // Failures are collected per component and the loop goes on, so one failing
                    // component does not keep the earlier ones from being stopped.
                    componentExceptions.put(component, e);
                }
            }
        }

        PackageLifeCycleException exception = null;
        if (componentExceptions.isEmpty()) {
            this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.LOAD);
            // After a clean unload the package sees a fixed UNLOADED state instead of the live
            // view installed by initialize().
            this.martiniPackage.setLifeCycleStateViewer(() -> PackageState.UNLOADED);
        } else {
            // A single failure is reused if it is already a PackageLifeCycleException and wrapped
            // otherwise; two or more are combined into one exception holding the whole map.
            if (componentExceptions.size() == 1) {
                final Throwable componentException = componentExceptions.values().iterator().next();
                if (componentException instanceof PackageLifeCycleException) {
                    exception = (PackageLifeCycleException) componentException;
                } else {
                    exception = new PackageLifeCycleException(componentException);
                }
            } else {
                exception = new MultiplePackageComponentLifeCycleException(componentExceptions);
            }
            this.errorCollector().addError(PackageLifecycleEventType.UNLOAD, exception);
        }
        setState(PackageState.UNLOADED, exception, eventListener);
    }

    /**
     * Loads the package first when its state is loadable. It then validates every running
     * component and starts each in list order, rolling back all tried components on the first
     * failure. Ends in STARTED, or in START_FAILED with a PackageLifeCycleException thrown.
     */
    public synchronized void start() throws PackageLifeCycleException {

        if (PackageState.isStarted(this.packageState)) {
            this.logger.debug("Martini Package already started");
            return;
        }

        final String action = "start";
        checkIsTransitionState(action);
        checkIsAllowableState(action, PackageState.STARTABLE_STATES);
        this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.START);

        final BiConsumer<PackageState, Throwable> eventListener = (state, e) -> onStart(state, e);

        this.logger.trace("Starting Martini Package components");

        // initialize() runs under the same lock, because monitors are reentrant. If it throws, the
        // exception leaves start() before STARTING is set, so no START events are published.
        if (PackageState.isLoadable(this.packageState)) {
            this.logger.trace("Martini Package is in state '{}'. " +
                    "Attempting to load before starting", this.packageState);
            initialize();
        }

        setState(PackageState.STARTING, null, eventListener);

        // With no running components the state goes straight to STARTED, clearing STOP errors as a
        // successful start does.
        if (this.runningComponents.isEmpty()) {
            this.logger.debug("Martini Package did not have any component to start. State will transition to '{}'",
                    PackageState.STARTED);
            this.errorCollector().clearErrors(PackageLifecycleEventType.STOP);
            setState(PackageState.STARTED, null, eventListener);
            return;
        }

        try {
            // Every running component is validated first, so a validation failure leaves nothing
            // started.
            Iterator<PackageComponent> componentIterator = this.runningComponents.iterator();
            this.logger.trace("Validating components in Martini Package");
            while (componentIterator.hasNext()) {
                final PackageComponent component = componentIterator.next();
                try {
                    component.validate();
                } catch (Throwable exception) {
                    this.logger.error("Martini Package component '" + component.getName() + "' " +
                            "encountered an exception while validating", exception);
                    throw exception;
                }
                this.logger.debug("Validation of components in Martini Package completed");
            }

            final List<PackageComponent> usedComponents = new ArrayList<>();

            for (PackageComponent component : this.runningComponents) {
                this.logger.trace("Registering Package Component '{}' to rollback list",
                        component.getName());
                // As in initialize(), the component that fails is itself in the rollback list.
                usedComponents.add(component);
                this.logger.trace("Starting Martini Package component '{}'", component.getName());
                try {
                    component.start();
                    this.logger.trace("Martini Package component '{}' started", component.getName());
                } catch (Throwable e) {
                    this.logger.error("Martini Package fatal component '" + component.getName() + "' did not start properly due to an exception. " +
                            "Rolling back all rollbackable Package components", e);
                    for (PackageComponent usedComponent : usedComponents) {
                        this.logger.trace("Rolling back Martini Package component '{}'", usedComponent.getName());
                        try {
                            usedComponent.rollBack();
                            this.logger.trace("Martini Package component '{}' rolled back", usedComponent.getName());
                        } catch (Throwable e2) {
                            this.logger.warn("Martini Package component '" + usedComponent.getName() + "' did not rollback properly due to an exception", e2);
                        }
                    }
                    throw e;
                }
            }
        } catch (Throwable ex) {

            // Uses the same wrapping rules as initialize(), with start wording and the START event
            // type.
            final PackageLifeCycleException packageLifeCycleException;
            if (ex instanceof PackageComponentException) {
                final PackageComponentException componentException = (PackageComponentException) ex;
                packageLifeCycleException = new PackageLifeCycleException(
                        "There was a problem in starting up Life Cycle '" + componentException
                                .getPackageComponent().getName()
                                + "' in " +
                                "Martini Package '" + componentException.getPackageComponent().getMartiniPackage().getName() + "'",
                        ex);
            } else if (ex instanceof PackageLifeCycleException) {
                packageLifeCycleException = (PackageLifeCycleException) ex;
            } else {
                packageLifeCycleException = new PackageLifeCycleException("There was a problem in starting up Life Cycle of Martini Package '" +
                        getMartiniPackage().getName() + "'",
                        ex);
            }
            this.errorCollector().addError(PackageLifecycleEventType.START, packageLifeCycleException);
            setState(PackageState.START_FAILED, packageLifeCycleException, eventListener);
            throw packageLifeCycleException;
        }

        // A successful start discards errors left by an earlier failed stop.
        this.errorCollector().clearErrors(PackageLifecycleEventType.STOP);
        setState(PackageState.STARTED, null, eventListener);
    }

    /**
     * Stops the running components last to first and returns the package to LOADED, not to a
     * separate stopped state. Each component failure is collected rather than thrown, and the
     * failures reach the collector and the STOP after event.
     */
    public synchronized void stop() {

        if (PackageState.isStopped(this.packageState)) {
            this.logger.debug("Martini Package is not running.");
            return;
        }

        final String action = "stop";
        checkIsTransitionState(action);
        checkIsAllowableState(action, PackageState.STOPPABLE_STATES);
        this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.STOP);

        this.logger.trace("Stopping Martini Package components");

        final BiConsumer<PackageState, Throwable> eventListener = (state, e) -> onStop(state, e);
        setState(PackageState.STOPPING, null, eventListener);

        // With no running components the state goes straight to LOADED, clearing START errors and
        // warnings.
        if (this.runningComponents.isEmpty()) {
            this.logger.debug("Martini Package did not have any component to stop. State will transition to '{}'",
                    PackageState.LOADED);
            this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.START);
            setState(PackageState.LOADED, null, eventListener);
            return;
        }

        final Map<PackageComponent, Throwable> componentExceptions = new HashMap<>();

        // Reverse order: for [A, B, C] the components stop as C, B, A, and a failure in C still
        // lets B and A stop.
        for (int x = this.runningComponents.size() - 1; x >= 0; x--) {
            final PackageComponent component = this.runningComponents.get(x);
            this.logger.trace("Stopping Martini Package component '{}'", component.getName());
            try {
                component.stop();
                this.logger.trace("Martini Package component '{}' stopped", component.getName());
            } catch (Throwable e) {
                this.logger.error("Martini Package component '" + component.getName() + "' did not stop properly due to an exception", e);
                componentExceptions.put(component, e);
            }
        }

        PackageLifeCycleException exception = null;
        if (componentExceptions.isEmpty()) {
            // A clean stop drops START errors and warnings; after a failed stop they are kept
            // alongside the new STOP error.
            this.errorCollector().clearErrorsAndWarnings(PackageLifecycleEventType.START);
        } else {
            if (componentExceptions.size() == 1) {
                final Throwable componentException = componentExceptions.values().iterator().next();
                if (componentException instanceof PackageLifeCycleException) {
                    exception = (PackageLifeCycleException) componentException;
                } else {
                    exception = new PackageLifeCycleException(componentException);
                }
            } else {
                exception = new MultiplePackageComponentLifeCycleException(componentExceptions);
            }
            this.errorCollector().addError(PackageLifecycleEventType.STOP, exception);
        }
        // LOADED is the state onStop maps to the STOP after event.
        setState(PackageState.LOADED, exception, eventListener);
    }

    /**
     * Trips when the state is still transitional, for example when a transition was cut short
     * between its transitional and final setState calls.
     */
    private void checkIsTransitionState(final String action) {

        if (this.packageState.isTransitionState()) {
            throw new AssertionError(
                    String.format("Martini Package '%s' is not allowed to %s. State should never be in transitional " +
                                    "state. '%s'",
                            this.martiniPackage.getName(), action, this.packageState));
        }
    }

    /**
     * The current state must be identical to one of the allowed states; an empty allowed set is
     * treated as a programming error.
     */
    private void checkIsAllowableState(final String action, final Collection<PackageState> allowableStates) {

        if (allowableStates.size() == 0) {
            throw new AssertionError("There is empty allowable states");
        }

        for (PackageState state : allowableStates) {
            if (isEqualState(state)) {
                return;
            }
        }
        // The exception carries both the allowed set and the actual state.
        throw new PackageIllegalStateException(allowableStates, this.packageState, String.format("Unable to %s Martini " +
                "Package '%s' due to invalid state",
                action,
                martiniPackage.getName()));
    }

    private boolean isEqualState(PackageState state) {
        return this.packageState == state;
    }

    /**
     * The state is assigned before the listener runs, so a listener that throws leaves the new
     * state in place and its exception propagates out of the transition.
     */
    private void setState(PackageState state, Throwable e, BiConsumer<PackageState, Throwable> eventListener) {
        this.logger.debug("Martini Package '{}' transition from State '{}' to '{}'", this.martiniPackage.getName(), this.packageState, state);
        this.packageState = state;
        eventListener.accept(state, e);
    }

    /**
     * Each onX handler accepts only the states its own transition sets; any other state raises an
     * AssertionError, which exposes a handler wired to the wrong transition.
     */
    private void onStop(PackageState event, Throwable e) {
        switch (event) {
            case STOPPING:
                this.eventPublisher.publishBefore(getMartiniPackage(), PackageLifecycleEventType.STOP);
                break;
            case LOADED:
                this.eventPublisher.publishAfter(getMartiniPackage(), PackageLifecycleEventType.STOP, e);
                break;
            default:
                throw new AssertionError("State not in publishing on stop events");
        }
    }

    /**
     * LOADED and LOAD_FAILED both publish the LOAD after event; the throwable is null on success.
     */
    private void onLoad(PackageState event, Throwable e) {
        switch (event) {
            case LOADED:
            case LOAD_FAILED:
                this.eventPublisher.publishAfter(getMartiniPackage(), PackageLifecycleEventType.LOAD, e);
                break;
            case LOADING:
                this.eventPublisher.publishBefore(getMartiniPackage(), PackageLifecycleEventType.LOAD);
                break;
            default:
                throw new AssertionError("State not in publishing on load events");
        }
    }

    private void onStart(PackageState event, Throwable e) {
        switch (event) {
            case STARTING:
                this.eventPublisher.publishBefore(getMartiniPackage(), PackageLifecycleEventType.START);
                break;
            case STARTED:
            case START_FAILED:
                this.eventPublisher.publishAfter(getMartiniPackage(), PackageLifecycleEventType.START, e);
                break;
            default:
                throw new AssertionError("State not in publishing on start events");
        }
    }

    private void onUnload(PackageState event, Throwable e) {
        switch (event) {
            case UNLOADING:
                this.eventPublisher.publishBefore(getMartiniPackage(), PackageLifecycleEventType.UNLOAD);
                break;
            case UNLOADED:
                this.eventPublisher.publishAfter(getMartiniPackage(), PackageLifecycleEventType.UNLOAD, e);
                break;
            default:
                throw new AssertionError("State not in publishing on unload events");
        }
    }

    /**
     * Looked up on each call, so every error this lifecycle records or clears lives in the
     * package's own collector.
     */
    private PackageErrorCollector errorCollector() {
        return this.martiniPackage.getErrorCollector();
    }

    /**
     * Starts in UNLOADED. The lists are stored as given, not copied, so later changes to them
     * change which components each transition handles.
     */
    PackageLifeCycle(MartiniPackage martiniPackage,
                     List<PackageComponent> runningComponents,
                     List<PackageComponent> initializingComponents,
                     PackageLifeCycleEventPublisher eventPublisher) {
        this.runningComponents = Objects.requireNonNull(runningComponents, "Running components is null");
        this.initializingComponents = Objects.requireNonNull(initializingComponents, "Initializing components is null");
        // Every running component must belong to this package, checked by identity; a mismatch
        // raises an AssertionError.
        for (PackageComponent component : runningComponents) {
            if (component.getMartiniPackage() != martiniPackage) {
                throw new AssertionError("Life cycle component '" + component.getName() + "' should not have mismatched Martini ");
            }
        }

        this.martiniPackage = martiniPackage;
        // A null publisher is replaced by the no-op one, so the onX handlers need no null checks.
        this.eventPublisher = (eventPublisher == null) ? PackageLifeCycleEventPublisher.NO_OP_PUBLISHER : eventPublisher;
        this.logger = LoggerFactory.getLogger(String.format("Martini Package '%s'", martiniPackage.getName()));
        this.packageState = PackageState.UNLOADED;
    }

    MartiniPackage getMartiniPackage() {
        return this.martiniPackage;
    }

    /**
     * Live view of this lifecycle's state, handed to the package by initialize(); each get() reads
     * the volatile field without locking.
     */
    private final class InternalStateView implements PackageStateView {

        @Override
        public PackageState get() {
            return PackageLifeCycle.this.packageState;
        }
    }
}
