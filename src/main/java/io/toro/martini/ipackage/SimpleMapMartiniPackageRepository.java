/*
 * Keeps Martini packages in a caller-supplied map keyed by package name, answers lookups by name,
 * and filters on each package's reported state. Saving rejects a name that is already present.
 * Removal is refused while the package reports a loaded state or is UNLOADING, so a package leaves
 * the map only when it is neither.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SimpleMapMartiniPackageRepository extends MartiniPackageRepository {

    /**
     * The caller's map is used directly, not copied, so changes made through this repository show
     * up in it and the other way round.
     */
    private final Map<String, MartiniPackage> packageMap;

    public SimpleMapMartiniPackageRepository(Map<String, MartiniPackage> packageMap) {
        this.packageMap = Objects.requireNonNull(packageMap, "packageMap is null");
    }

    @Override
    public Collection<MartiniPackage> getLoadedPackages() {

        // Builds a new list on each call, so callers can change it without touching the map.
        final List<MartiniPackage> packages = new ArrayList<>();
        for (MartiniPackage martiniPackage : this.packageMap.values()) {
            if (PackageState.isLoaded(martiniPackage.getState())) {
                packages.add(martiniPackage);
            }
        }
        return packages;
    }

    @Override
    public MartiniPackage getLoadedPackage(final String name) {
        final MartiniPackage martiniPackage = this.packageMap.get(name);
        if (martiniPackage == null) {
            // A missing name is reported as if the package were UNLOADED, with LOADED as the
            // expected state.
            throw new PackageIllegalStateException(Collections.singleton(PackageState.LOADED), PackageState.UNLOADED,
                    String.format("Martini Package [%s] is not in the proper state", name));
        }
        if (!PackageState.isLoaded(martiniPackage.getState())) {
            throw new PackageIllegalStateException(Collections.singleton(PackageState.LOADED), martiniPackage.getState(),
                    String.format("Martini Package [%s] is not in the proper state", name));
        }
        return martiniPackage;
    }

    @Override
    void removePackage(final String packageName) {

        final MartiniPackage martiniPackage = this.packageMap.get(packageName);

        if (martiniPackage == null) {
            // Removing an unknown name does nothing.
            return;
        }

        final PackageState currentState = martiniPackage.getState();

        if (!PackageState.isLoaded(martiniPackage.getState()) &&
            PackageState.UNLOADING != martiniPackage.getState()) {
            this.packageMap.remove(packageName);
        } else {
            throw new PackageIllegalStateException(Collections.singleton(PackageState.UNLOADED), currentState,
                    "Martini Package not allowed for deletion. Invalid State");
        }
    }

    @Override
    void savePackage(MartiniPackage martiniPackage) {

        if (this.packageMap.containsKey(martiniPackage.getName())) {
            // Any existing entry with the same name blocks the save, whatever that package's
            // state.
            throw new PackageIllegalStateException("There is another Martini Package loaded with the same name. Unload Martini Package before saving");
        }

        this.packageMap.put(martiniPackage.getName(), martiniPackage);
    }

    @Override
    public Collection<MartiniPackage> getPackages() {
        // Returns a copy of the values, not a live view of the map.
        return new ArrayList<>(this.packageMap.values());
    }

    @Override
    public Optional<MartiniPackage> getPackage(final String name) {
        return Optional.ofNullable(this.packageMap.get(name));
    }
}
