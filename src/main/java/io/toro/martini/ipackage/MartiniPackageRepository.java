/*
 * Abstract base for package providers that can also store packages. Subclasses supply lookup, the
 * list of loaded packages, and the package-private save and remove operations. The predicate
 * variants filter the subclass's collections into a new list, and they are final so every subclass
 * filters the same way.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

abstract class MartiniPackageRepository implements MartiniPackageProvider {

    @Override
    public abstract Collection<MartiniPackage> getPackages();

    @Override
    public final Collection<MartiniPackage> getPackages(Predicate<MartiniPackage> predicate) {
        return getPackages()
                .stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    @Override
    public abstract Optional<MartiniPackage> getPackage(String packageName);

    @Override
    public abstract Collection<MartiniPackage> getLoadedPackages();

    @Override
    public final Collection<MartiniPackage> getLoadedPackages(Predicate<MartiniPackage> predicate) {
        return getLoadedPackages()
                .stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    @Override
    public abstract MartiniPackage getLoadedPackage(String martiniPackageName) throws PackageIllegalStateException;

    /**
     * Package-private, so only code in this package can change what the repository holds.
     */
    abstract void removePackage(String packageName);

    abstract void savePackage(MartiniPackage martiniPackage);

}
