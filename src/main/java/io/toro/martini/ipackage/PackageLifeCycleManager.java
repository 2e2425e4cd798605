/*
 * Lifecycle operations for packages: load takes the package itself, while unload, start and stop
 * take a package name, and all may throw PackageLifeCycleException.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

interface PackageLifeCycleManager {

    void load(MartiniPackage martiniPackage) throws PackageLifeCycleException;

    void unload(String name) throws PackageLifeCycleException;

    void start(String name) throws PackageLifeCycleException;

    void stop(String name) throws PackageLifeCycleException;
}
