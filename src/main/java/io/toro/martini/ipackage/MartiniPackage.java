/*
 * Declares the package handle, with a public name and state plus package-private hooks for a state
 * view and an error collector.
 */
package io.toro.martini.ipackage;

public abstract class MartiniPackage {

    public abstract String getName();

    public abstract PackageState getState();

    abstract void setLifeCycleStateViewer(PackageStateView stateViewer);

    abstract PackageErrorCollector getErrorCollector();
}
