package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface MartiniPackageProvider {

    /**
     * Returns collection of Martini Packages.
     */
    Collection<MartiniPackage> getPackages();

    /**
     * Returns collection of Martini Packages matching the specified predicate.
     */
    default Collection<MartiniPackage> getPackages(Predicate<MartiniPackage> predicate) {
        // Filters whatever getPackages() returns into a new list, which is empty when nothing
        // matches.
        return getPackages()
                .stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    /**
     * Returns the Martini Package by name
     */
    Optional<MartiniPackage> getPackage(String packageName);

    /**
     * Returns the loaded packages
     */
    Collection<MartiniPackage> getLoadedPackages();

    /**
     * Returns the loaded packages matching the specified predicate
     */
    default Collection<MartiniPackage> getLoadedPackages(Predicate<MartiniPackage> predicate) {
        return getLoadedPackages()
                .stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getPackage, this throws rather than returning empty; the null provider throws for
     * every name.
     */
    MartiniPackage getLoadedPackage(String martiniPackageName) throws PackageIllegalStateException;

}
