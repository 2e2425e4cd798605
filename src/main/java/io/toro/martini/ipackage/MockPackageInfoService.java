/*
 * Keeps PackageInfo objects in a caller-supplied map keyed by package name, building each one from
 * a new MockMartiniPackage. The create methods refuse names already present, while save overwrites
 * and copies more of the config onto the mock. packageNames and findAll return live views of the
 * map, so they reflect later changes.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageAlreadyExistException;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MockPackageInfoService implements PackageInfoService {
    private final Map<String, PackageInfo> packageInfos;

    public MockPackageInfoService(Map<String, PackageInfo> packageInfos) {
        this.packageInfos = packageInfos;
    }


    @Override
    public boolean exist(String packageName) {
        return packageInfos.containsKey(packageName);
    }

    @Override
    public Optional<PackageInfo> findByName(String packageName) {
        return Optional.ofNullable(packageInfos.get(packageName));
    }

    @Override
    public boolean delete(String packageName) {
        return packageInfos.remove(packageName) != null;
    }

    @Override
    public PackageInfo create(PackageDescriptor packageDescriptor) {
        String packageName = packageDescriptor.getName();

        if (packageInfos.containsKey(packageName)) {
            throw new PackageAlreadyExistException(packageName);
        }

        // Only the descriptor is carried over, so the info's config holds defaults for everything
        // else, such as STARTED as its startup state.
        PackageInfo packageInfo = new MockMartiniPackage(packageDescriptor).getInfo();
        packageInfos.put(packageDescriptor.getName(), packageInfo);

        return packageInfo;
    }

    @Override
    public PackageInfo create(PackageConfig packageConfig) {
        String packageName = packageConfig.getName();

        if (packageInfos.containsKey(packageName)) {
            throw new PackageAlreadyExistException(packageName);
        }

        // Same as the descriptor variant, so the config's other settings are not copied.
        PackageInfo packageInfo = new MockMartiniPackage(packageConfig.getPackageDescriptor())
            .getInfo();

        packageInfos.put(packageConfig.getName(), packageInfo);

        return packageInfo;
    }

    @Override
    public PackageInfo save(PackageConfig packageConfig) {
        // Unlike create, this copies the service lists, documentation URI, startup state, feature
        // configs and dependencies. An empty documentation Optional becomes null, which the mock
        // turns back into an empty Optional.
        PackageInfo packageInfo = new MockMartiniPackage(packageConfig.getPackageDescriptor())
            .startUpServices(packageConfig.getStartUpServices().toArray(new String[0]))
            .shutdownServices(packageConfig.getShutdownServices().toArray(new String[0]))
            .packageDocumentationUri(packageConfig.getPackageDocumentationUri().orElse(null))
            .stateOnStartup(packageConfig.getStateOnStartup())
            .packageDescriptor(packageConfig.getPackageDescriptor())
            .featuresConfigs(packageConfig.getFeatureConfigs())
            .packageDependencies(packageConfig.getPackageDependencies())
            .getInfo();

        packageInfos.put(packageConfig.getName(), packageInfo);

        return packageInfo;
    }

    @Override
    public Set<String> packageNames() {
        // A live key view of the map; removing a name from it also removes that entry from the
        // service.
        return packageInfos.keySet();
    }

    @Override
    public Collection<PackageInfo> findAll() {
        return packageInfos.values();
    }


}
