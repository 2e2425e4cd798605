/*
 * A package-private contract for storing package configs by name. Its default methods derive
 * filtering, the set of names and the count from findAll, so an implementation only has to supply
 * lookup, findAll, save and delete.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

interface PackageConfigRepository {
    Optional<PackageConfig> findByName(String name);

    Collection<PackageConfig> findAll();

    default Collection<PackageConfig> findAll(Predicate<PackageConfig> predicate) {
        return findAll()
            .stream()
            .filter(predicate)
            .collect(Collectors.toList());
    }

    /**
     * Collected into a set, so repeated names collapse into one entry.
     */
    default Set<String> packageNames() {
        return findAll()
            .stream()
            .map(PackageConfig::getName)
            .collect(Collectors.toSet());
    }

    PackageConfig save(PackageConfig packageConfig);

    boolean deleteByName(String name);

    default long size() {
        return findAll().size();
    }
}
