/*
 * Lists package states, including the transitional LOADING, UNLOADING, STARTING and STOPPING. It
 * provides unmodifiable sets of the states that allow load, unload, start and stop, plus
 * predicates over them.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public enum PackageState {
    UNLOADED, LOADING, LOADED, LOAD_FAILED, UNLOADING, STARTING, STARTED, START_FAILED, STOPPING;

    public static final Collection<PackageState> LOADABLE_STATES =
            Collections.unmodifiableSet(EnumSet.of(UNLOADED, LOAD_FAILED));

    public static final Collection<PackageState> UNLOADABLE_STATES =
            Collections.unmodifiableSet(EnumSet.of(LOADED, STARTED, START_FAILED));

    /**
     * Start is allowed from UNLOADED and LOAD_FAILED as well as LOADED and START_FAILED.
     */
    public static final Collection<PackageState> STARTABLE_STATES =
            Collections.unmodifiableSet(EnumSet.of(UNLOADED, LOAD_FAILED, LOADED, START_FAILED));

    public static final Collection<PackageState> STOPPABLE_STATES =
            Collections.unmodifiableSet(EnumSet.of(STARTED));

    public boolean isTransitionState() {
        return this == LOADING || this == UNLOADING || this == STARTING || this == STOPPING;
    }

    public static boolean isLoaded(PackageState state) {
        // STARTING and STOPPING count as loaded, while LOADING and UNLOADING are neither loaded
        // nor unloaded.
        return state == LOADED || state == STARTING || state == STARTED || state == START_FAILED || state == STOPPING;
    }

    public static boolean isUnloaded(PackageState state) {
        return state == UNLOADED || state == LOAD_FAILED;
    }

    public static boolean isLoadable(PackageState state) {
        return LOADABLE_STATES.contains(state);
    }

    public static boolean isStarted(PackageState state) {
        return state == STARTED;
    }

    public static boolean isStoppable(PackageState state) {
        return STOPPABLE_STATES.contains(state);
    }

    public static boolean isStopped(PackageState state) {
        // Every state except STARTED counts as stopped, e.g. STARTING and LOAD_FAILED both return
        // true.
        return !isStarted(state);
    }
}
