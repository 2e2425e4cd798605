/*
 * Stores package configs in a map keyed by config name, and save overwrites any entry with the
 * same name. The constructor uses the given map directly, so changes made through the map or
 * through the repository are visible on both sides.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class InMemoryMartiniPackageRepository implements PackageConfigRepository {

    private final Map<String, PackageConfig> packageConfigs;

    public InMemoryMartiniPackageRepository() {
        this(new HashMap<>());
    }

    public InMemoryMartiniPackageRepository(Map<String, PackageConfig> packageConfigs) {
        this.packageConfigs = packageConfigs;
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        return Optional.ofNullable(packageConfigs.get(name));
    }

    @Override
    public Collection<PackageConfig> findAll() {
        // Returns a copy, so later saves or deletes do not change the collection already handed
        // out.
        return new ArrayList<>(packageConfigs.values());
    }

    @Override
    public PackageConfig save(PackageConfig packageConfig) {
        packageConfigs.put(packageConfig.getName(), packageConfig);
        return packageConfig;
    }

    @Override
    public boolean deleteByName(String name) {
        // True only when a config was actually stored under the name.
        return (packageConfigs.remove(name) != null);
    }

    @Override
    public long size() {
        return packageConfigs.size();
    }
}
