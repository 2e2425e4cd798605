/*
 * Supplies a package's current state through one read method.
 */
package io.toro.martini.ipackage;

interface PackageStateView {

    PackageState get();
}
