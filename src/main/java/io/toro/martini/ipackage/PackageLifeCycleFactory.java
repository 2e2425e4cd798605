/*
 * Supplies the PackageLifeCycle for a given Martini package.
 */
package io.toro.martini.ipackage;

interface PackageLifeCycleFactory {

    PackageLifeCycle getPackageLifeCycle(MartiniPackage martiniPackage);
}
