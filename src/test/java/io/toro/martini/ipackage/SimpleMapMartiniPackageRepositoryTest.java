/*
 * Checks SimpleMapMartiniPackageRepository and NullMartiniPackageProvider. The repository holds
 * one package per name and removes one only once it is UNLOADED. Lookups of loaded packages throw
 * PackageIllegalStateException for a package in another state or an unknown name.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class SimpleMapMartiniPackageRepositoryTest {

    private final SimpleMapMartiniPackageRepository repository = new SimpleMapMartiniPackageRepository(new HashMap<>());

    @Test
    void savesOnePackageANameAndRemovesItOnlyWhenNotLoaded() {
        MockMartiniPackage alpha = new MockMartiniPackage("alpha", "market-alpha", "1.0").packageState(PackageState.LOADED);
        this.repository.savePackage(alpha);

        // A second save under a taken name throws even when market and version differ.
        assertThrows(PackageIllegalStateException.class,
                () -> this.repository.savePackage(new MockMartiniPackage("alpha", "market-other", "2.0")));
        // Removal is refused while the package is LOADED.
        assertThrows(PackageIllegalStateException.class, () -> this.repository.removePackage("alpha"));
        assertSame(alpha, this.repository.getPackage("alpha").get());

        // Changing the state on the saved instance is enough, since the repository returned that
        // same object above.
        alpha.packageState(PackageState.UNLOADED);
        this.repository.removePackage("alpha");
        assertFalse(this.repository.getPackage("alpha").isPresent());
    }

    @Test
    void answersLoadedPackagesOnly() {
        MockMartiniPackage started = new MockMartiniPackage("started", "market", "1.0").packageState(PackageState.STARTED);
        this.repository.savePackage(started);
        this.repository.savePackage(new MockMartiniPackage("failed", "market", "1.0").packageState(PackageState.LOAD_FAILED));

        // getPackages counts every saved package, including the one that failed to load.
        assertEquals(2, this.repository.getPackages().size());
        // STARTED counts as loaded, while LOAD_FAILED does not.
        assertEquals(Collections.singletonList(started), this.repository.getLoadedPackages());
        assertSame(started, this.repository.getLoadedPackage("started"));
        assertThrows(PackageIllegalStateException.class, () -> this.repository.getLoadedPackage("failed"));
        // An unknown name throws the same exception as a package in the wrong state.
        assertThrows(PackageIllegalStateException.class, () -> this.repository.getLoadedPackage("unknown"));
    }

    @Test
    void nullProviderHoldsNoPackage() {
        // The shared null provider answers like an empty repository.
        NullMartiniPackageProvider provider = NullMartiniPackageProvider.INSTANCE;

        assertTrue(provider.getPackages().isEmpty());
        assertTrue(provider.getLoadedPackages().isEmpty());
        assertFalse(provider.getPackage("alpha").isPresent());
        assertThrows(PackageIllegalStateException.class, () -> provider.getLoadedPackage("alpha"));
    }
}
