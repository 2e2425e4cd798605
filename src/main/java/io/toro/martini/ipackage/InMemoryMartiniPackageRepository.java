package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class InMemoryMartiniPackageRepository implements PackageConfigRepository {

    private final Map<String, PackageConfig> martiniPackages;

    public InMemoryMartiniPackageRepository() {
        this(new HashMap<>());
    }

    public InMemoryMartiniPackageRepository(Map<String, PackageConfig> martiniPackages) {
        this.martiniPackages = martiniPackages;
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        return Optional.ofNullable(martiniPackages.get(name));
    }

    @Override
    public Collection<PackageConfig> findAll() {
        return new ArrayList<>(martiniPackages.values());
    }

    @Override
    public PackageConfig save(PackageConfig martiniPackage) {
        martiniPackages.put(martiniPackage.getName(), martiniPackage);
        return martiniPackage;
    }

    @Override
    public boolean deleteByName(String name) {
        return (martiniPackages.remove(name) != null);
    }

    @Override
    public long size() {
        return martiniPackages.values().size();
    }
}
