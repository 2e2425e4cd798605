/*
 * Holds a package's name, marketplace id and version in final fields, filled once from a nested
 * Builder. The builder requires the name and leaves the version optional.
 */
package io.toro.martini.ipackage;

import java.util.Objects;

public final class PackageDescriptor {

    private final String name;
    private final String marketPlaceId;
    private final String version;

    private PackageDescriptor(Builder builder) {
        this.name = builder.name;
        this.marketPlaceId = builder.marketPlaceId;
        this.version = builder.version;
    }

    public String getName() {
        return this.name;
    }

    public String getMarketPlaceId() {
        return this.marketPlaceId;
    }

    public String getVersion() {
        return this.version;
    }

    public static final class Builder {

        private final String name;
        private final String marketPlaceId;
        private String version;

        public Builder(String name, String marketPlaceId) {
            // A null name fails here, while a null marketplace id is accepted.
            this.name = Objects.requireNonNull(name, "name is null");
            this.marketPlaceId = marketPlaceId;
        }

        public Builder version(String version) {
            // Version stays null unless this is called, and it returns the builder so calls can be
            // chained.
            this.version = version;
            return this;
        }

        public PackageDescriptor build() {
            // Each build takes a snapshot, so calling version afterwards does not change
            // descriptors already built.
            return new PackageDescriptor(this);
        }
    }
}
