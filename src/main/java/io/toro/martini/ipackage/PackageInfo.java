/*
 * Exposes a package's configuration through one getter.
 */
package io.toro.martini.ipackage;

public interface PackageInfo {

    PackageConfig getConfig();
}
