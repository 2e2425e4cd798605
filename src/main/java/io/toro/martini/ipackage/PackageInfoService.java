/*
 * A contract for finding, creating, saving and deleting package infos by package name. The
 * predicate variant of findAll filters the plain result into a new list, so an implementation only
 * supplies the unfiltered findAll.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface PackageInfoService {

    boolean exist(String packageName);

    Optional<PackageInfo> findByName(String packageName);

    boolean delete(String packageName);

    PackageInfo create(PackageDescriptor packageDescriptor);

    PackageInfo create(PackageConfig packageConfig);

    PackageInfo save(PackageConfig packageConfig);

    Set<String> packageNames();

    Collection<PackageInfo> findAll();

    default Collection<PackageInfo> findAll(Predicate<PackageInfo> packageInfo) {
        return findAll()
            .stream()
            .filter(packageInfo)
            .collect(Collectors.toList());
    }
}
