/*
 * Describes a package's configuration: feature configs keyed by their class, the descriptor, the
 * state to take on startup, an optional documentation URI, dependencies, and lists of startup and
 * shutdown services. getName reads the name from the descriptor.
 */
package io.toro.martini.ipackage;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface PackageConfig {

    Map<Class<? extends FeatureConfig>, FeatureConfig> getFeatureConfigs();

    PackageDescriptor getPackageDescriptor();

    PackageState getStateOnStartup();

    Optional<URI> getPackageDocumentationUri();

    Set<PackageDependency> getPackageDependencies();

    List<String> getStartUpServices();

    List<String> getShutdownServices();

    default String getName() {
        return getPackageDescriptor().getName();
    }
}
