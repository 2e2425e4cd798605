/*
 * Keeps one PackageLifeCycle per package name and drives it through load, start, stop and unload.
 * load asks the factory for a lifecycle, records it in the map under the package name, then
 * initializes it. The other operations look the lifecycle up by name and delegate to it. The map
 * is the only shared state and is not synchronized here. A package must be loaded before start
 * succeeds, while stop and unload on an unknown name simply return.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class DefaultPackageLifeCycleManager implements PackageLifeCycleManager {

    private final PackageLifeCycleFactory lifeCycleFactory;
    /**
     * Keyed by package name; an entry exists from the first load until a call to destroy inside
     * unload returns normally.
     */
    private final Map<String, PackageLifeCycle> lifeCycleMap;

    public DefaultPackageLifeCycleManager(PackageLifeCycleFactory lifeCycleFactory) {
        this(lifeCycleFactory, new HashMap<>());
    }

    /**
     * Package-private so a caller can supply its own map, for example to inspect the entries
     * afterwards.
     */
    DefaultPackageLifeCycleManager(PackageLifeCycleFactory lifeCycleFactory, Map<String, PackageLifeCycle> lifeCycleMap) {
        this.lifeCycleFactory = Objects.requireNonNull(lifeCycleFactory, "lifeCycleFactory is null");
        this.lifeCycleMap = Objects.requireNonNull(lifeCycleMap, "lifeCycleMap is null");
    }

    @Override
    public void load(MartiniPackage martiniPackage) throws PackageLifeCycleException {
        String packageName = martiniPackage.getName();
        PackageLifeCycle lifeCycle = lifeCycleMap.get(packageName);

        //Package exists in MartiniRuntime?
        if (lifeCycle != null) {

            //Another package with same name already registered in MartiniRuntime?
            if (lifeCycle.getMartiniPackage() != martiniPackage) {
                // The check is by identity, so an equal but distinct package object under an
                // already registered name is rejected with an unchecked exception.
                throw new RuntimeException("There is an existing Martini Package [" + packageName + "] loaded");
            }

            //Package is in load failed state? Then reload and register
            if (lifeCycle.getMartiniPackage().getState() == PackageState.LOAD_FAILED) {
                // A package in LOAD_FAILED state is re-initialized on its existing lifecycle. In
                // any other state, loading the same object again does nothing.
                lifeCycle.initialize();
            }

            return;
        }

        lifeCycle = lifeCycleFactory.getPackageLifeCycle(martiniPackage);
        // The entry is put before initialize runs, so it stays in the map even when initialize
        // throws.
        lifeCycleMap.put(packageName, lifeCycle);

        lifeCycle.initialize();

    }

    @Override
    public void unload(String packageName) throws PackageLifeCycleException {
        PackageLifeCycle lifeCycle = lifeCycleMap.get(packageName);

        if (lifeCycle == null) {
            return;
        }

        lifeCycle.destroy();
        // Removed only after destroy returns; if destroy throws, the entry stays and unload can be
        // called again.
        lifeCycleMap.remove(packageName);

    }

    @Override
    public void start(String packageName) throws PackageLifeCycleException {
        PackageLifeCycle lifeCycle = lifeCycleMap.get(packageName);

        if (lifeCycle == null) {
            // An unknown name is reported as being in UNLOADED state when LOADED was expected.
            throw new PackageIllegalStateException(Collections.singleton(PackageState.LOADED), PackageState.UNLOADED, "Martini Package [" + packageName + "] failed to start");
        }

        lifeCycle.start();
    }

    @Override
    public void stop(String packageName) throws PackageLifeCycleException {
        PackageLifeCycle lifeCycle = lifeCycleMap.get(packageName);

        if (lifeCycle == null) {
            return;
        }

        lifeCycle.stop();
    }


}
