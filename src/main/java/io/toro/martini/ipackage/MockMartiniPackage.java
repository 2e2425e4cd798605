package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.invoker.CompositeServiceContainerRegistryImpl;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.properties.ToroProperties;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class MockMartiniPackage extends MartiniPackage {
    /**
     * Empty by default; replaced only through setParentPackages.
     */
    private Collection<MartiniPackage> parentPackages = Collections.emptyList();
    /**
     * Bound to this object's fields. Replacing it through setPackageConfig, or replacing the info
     * through packageInfo, detaches the returned objects from the fields below.
     */
    private PackageConfig packageConfig = new MockPackageConfig();
    private PackageInfo packageInfo = new MockPackageInfo();


    //Package Configurations
    private Map<Class<? extends Feature>, Feature> features = new HashMap<>();
    /**
     * Read by MockPackageConfig; a map passed to featuresConfigs is kept as given, not copied.
     */
    private Map<Class<? extends FeatureConfig>, FeatureConfig> featuresConfigs = new HashMap<>();
    private PackageDescriptor packageDescriptor;
    /**
     * Reported by the config as its startup state, STARTED unless changed.
     */
    private PackageState stateOnStartup = PackageState.STARTED;
    private URI packageDocumentationUri = null;
    private Set<PackageDependency> packageDependencies = Collections.emptySet();
    private List<String> startUpServices = Collections.emptyList();
    private List<String> shutdownServices = Collections.emptyList();


    private PackagePath home = null;
    private PackagePath file = null;
    private PackagePath serviceFile = null;
    private PackageErrorCollector errorCollector = new PackageErrorCollector();
    private boolean systemPackage = false;
    private ToroProperties packageProperties = null;

    /**
     * Created by the descriptor constructor only; the three-argument constructor leaves it null
     * until serviceContainerRegistry or setServiceContainerRegistry is called.
     */
    private CompositeServiceContainerRegistry serviceContainerRegistry;
    private ClassLoader classLoader = null;
    /**
     * Null makes getState report UNLOADED.
     */
    private PackageStateView packageStateView = null;

    public MockMartiniPackage(PackageDescriptor packageDescriptor) {
        this.packageDescriptor = Objects.requireNonNull(packageDescriptor, "packageDescriptor is null");
        this.serviceContainerRegistry = new CompositeServiceContainerRegistryImpl();
    }

    /**
     * Builds the descriptor from name, marketplace id and version. Unlike the other constructor,
     * it does not create a service container registry.
     */
    public MockMartiniPackage(String packageName, String marketPlaceId, String version) {
        PackageDescriptor packageDescriptor = new PackageDescriptor.Builder(packageName, marketPlaceId).version(version).build();
        this.packageDescriptor = Objects.requireNonNull(packageDescriptor, "packageDescriptor is null");
    }

    public MockMartiniPackage features(Map<Class<? extends Feature>, Feature> features) {
        this.features = features;
        return this;
    }

    public MockMartiniPackage featuresConfigs(Map<Class<? extends FeatureConfig>, FeatureConfig> featuresConfigs) {
        this.featuresConfigs = featuresConfigs;
        return this;
    }

    public MockMartiniPackage packageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        return this;
    }

    public MockMartiniPackage packageDescriptor(PackageDescriptor packageDescriptor) {
        this.packageDescriptor = packageDescriptor;
        return this;
    }

    public MockMartiniPackage stateOnStartup(PackageState stateOnStartup) {
        this.stateOnStartup = stateOnStartup;
        return this;
    }

    public MockMartiniPackage packageDocumentationUri(URI packageDocumentationUri) {
        this.packageDocumentationUri = packageDocumentationUri;
        return this;
    }

    public MockMartiniPackage packageDependencies(Set<PackageDependency> packageDependencies) {
        this.packageDependencies = packageDependencies;
        return this;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the argument array, so the list the config
     * returns cannot grow.
     */
    public MockMartiniPackage startUpServices(String... startUpServices) {
        this.startUpServices = Arrays.asList(startUpServices);
        return this;
    }

    public MockMartiniPackage shutdownServices(String... shutdownServices) {
        this.shutdownServices = Arrays.asList(shutdownServices);
        return this;
    }

    public MockMartiniPackage home(PackagePath home) {
        this.home = home;
        return this;
    }

    public MockMartiniPackage file(PackagePath file) {
        this.file = file;
        return this;
    }

    public MockMartiniPackage serviceFile(PackagePath serviceFile) {
        this.serviceFile = serviceFile;
        return this;
    }

    public MockMartiniPackage systemPackage(boolean systemPackage) {
        this.systemPackage = systemPackage;
        return this;
    }

    public MockMartiniPackage packageProperties(ToroProperties packageProperties) {
        this.packageProperties = packageProperties;
        return this;
    }

    public MockMartiniPackage serviceContainerRegistry(CompositeServiceContainerRegistry serviceContainerRegistry) {
        this.serviceContainerRegistry = serviceContainerRegistry;
        return this;
    }

    public MockMartiniPackage classLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }


    public MockMartiniPackage packageState(PackageState packageState) {
        // Pins the state to one value by wrapping it in a lambda view; packageStateView or
        // setLifeCycleStateViewer replace it with another view.
        this.packageStateView = () -> packageState;
        return this;
    }

    public MockMartiniPackage packageStateView(PackageStateView packageStateView) {
        this.packageStateView = packageStateView;
        return this;
    }

    public MockMartiniPackage packageErrorCollector(PackageErrorCollector errorCollector) {
        this.errorCollector = errorCollector;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <R extends Feature> R getFeature(Class<R> type) throws FeatureNotSupported {
        // Looks the class up as an exact key, so a subclass instance is not found under its
        // superclass. An absent type yields null.
        return (R) features.get(type);
    }

    public Map<Class<? extends Feature>, Feature> getFeatures() {
        return features;
    }

    @Override
    public String getName() {
        return packageDescriptor.getName();
    }

    public PackageInfo getInfo() {
        return packageInfo;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public PackageState getState() {
        if (this.packageStateView == null) {
            return PackageState.UNLOADED;
        }

        return packageStateView.get();
    }

    public CompositeServiceContainerRegistry getServiceContainerRegistry() {
        return serviceContainerRegistry;
    }

    /**
     * A second feature of the same runtime class is rejected with IllegalStateException, whereas
     * setFeature replaces it.
     */
    Class<? extends Feature> addFeature(Feature feature) {
        Class<? extends Feature> clazz = feature.getClass();

        if (features.get(clazz) != null) {
            throw new IllegalStateException("Feature already added in Martini Package");
        }

        features.put(clazz, feature);
        return clazz;
    }

    public MockMartiniPackage setPackageConfig(PackageConfig packageConfig) {
        this.packageConfig = packageConfig;
        return this;
    }

    Feature setFeature(Feature feature) {
        Class<? extends Feature> clazz = feature.getClass();
        // Returns the feature previously stored under the same class, or null if there was none.
        return features.put(clazz, feature);
    }

    Feature removeFeature(Class<? extends Feature> feature) {
        return features.remove(feature);
    }

    public void setServiceContainerRegistry(CompositeServiceContainerRegistry serviceContainerRegistry) {
        this.serviceContainerRegistry = serviceContainerRegistry;
    }

    void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    void setLifeCycleStateViewer(PackageStateView stateViewer) {
        this.packageStateView = stateViewer;
    }

    class MockPackageInfo implements PackageInfo {

        public PackagePath getHome() {
            return home;
        }

        /**
         * Ignores the path arguments and returns the one path set through file.
         */
        public PackagePath getFile(String first, String... more) {
            return file;
        }

        public PackagePath getServiceFile() {
            return serviceFile;
        }

        /**
         * Like getServiceFile(), ignores the segments and returns the single configured path.
         */
        public PackagePath getServiceFile(String... more) {
            return serviceFile;
        }

        public PackageConfig getConfig() {
            return packageConfig;
        }

        public boolean isSystemPackage() {
            return systemPackage;
        }

        public ToroProperties getPackageProperties() {
            return packageProperties;
        }
    }

    class MockPackageConfig implements PackageConfig {

        @Override
        public Map<Class<? extends FeatureConfig>, FeatureConfig> getFeatureConfigs() {
            return featuresConfigs;
        }

        @SuppressWarnings("unchecked")
        public <R extends FeatureConfig> Optional<R> getFeatureConfig(Class<R> type) {
            // Exact-class lookup with an unchecked cast; empty when nothing is stored for the
            // type.
            return Optional.ofNullable((R) featuresConfigs.get(type));
        }

        @Override
        public PackageDescriptor getPackageDescriptor() {
            return packageDescriptor;
        }

        @Override
        public PackageState getStateOnStartup() {
            return stateOnStartup;
        }

        @Override
        public Optional<URI> getPackageDocumentationUri() {
            return Optional.ofNullable(packageDocumentationUri);
        }

        @Override
        public Set<PackageDependency> getPackageDependencies() {
            return packageDependencies;
        }

        @Override
        public List<String> getStartUpServices() {
            return startUpServices;
        }

        @Override
        public List<String> getShutdownServices() {
            return shutdownServices;
        }
    }

    public Collection<MartiniPackage> getParentPackages() {
        return parentPackages;
    }

    @Override
    PackageErrorCollector getErrorCollector() {
        return this.errorCollector;
    }

    void setParentPackages(Collection<MartiniPackage> parentPackages) {
        this.parentPackages = parentPackages;
    }

    @Override
    public String toString() {
        // Includes the current state from getState, so the text changes as the state view changes.
        return
            "[name=" + packageDescriptor.getName() +
                ", marketPlaceId=" + packageDescriptor.getMarketPlaceId() +
                ", version=" + packageDescriptor.getVersion() +
                ", state=" + getState() + "]";
    }
}
