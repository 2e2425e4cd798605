/*
 * A singleton provider with no packages. Every lookup returns an empty collection or an empty
 * Optional, and getLoadedPackage throws PackageIllegalStateException naming the requested package.
 * The inherited predicate methods therefore also return empty lists.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public enum  NullMartiniPackageProvider implements MartiniPackageProvider {
    INSTANCE;

    @Override
    public Collection<MartiniPackage> getPackages() {
        return Collections.emptyList();
    }

    @Override
    public Optional<MartiniPackage> getPackage(String packageName) {
        return Optional.empty();
    }

    @Override
    public Collection<MartiniPackage> getLoadedPackages() {
        return Collections.emptyList();
    }

    @Override
    public MartiniPackage getLoadedPackage(String martiniPackageName) throws PackageIllegalStateException {
        throw new PackageIllegalStateException("No such package: " + martiniPackageName);
    }
}
