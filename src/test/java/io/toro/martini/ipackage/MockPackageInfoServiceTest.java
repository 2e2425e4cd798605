/*
 * Checks MockPackageInfoService over a fresh map. Create accepts either a descriptor or a config,
 * save stores a config, and lookups, filters and deletes all go by package name. Both create
 * overloads refuse a name that already exists.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageAlreadyExistException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class MockPackageInfoServiceTest {

    /**
     * A new map for each test instance, so names created in one test never reach the other.
     */
    private final MockPackageInfoService service = new MockPackageInfoService(new HashMap<>());

    @Test
    void createsSavesFindsAndDeletesPackageInfos() {
        this.service.create(new PackageDescriptor.Builder("alpha", "market-alpha").version("1.0").build());
        this.service.create(new MockMartiniPackage("beta", "market-beta", "2.0").getInfo().getConfig());
        // save takes a config built with a start-up service, which the lookup below reads back.
        this.service.save(new MockMartiniPackage("gamma", "market-gamma", "3.0").startUpServices("boot").getInfo().getConfig());

        assertEquals(new HashSet<>(Arrays.asList("alpha", "beta", "gamma")), this.service.packageNames());
        assertEquals("2.0", this.service.findByName("beta").get().getConfig().getPackageDescriptor().getVersion());
        assertEquals(Collections.singletonList("boot"), this.service.findByName("gamma").get().getConfig().getStartUpServices());
        // Only gamma's name starts with "g", so exactly one info matches.
        assertEquals(1, this.service.findAll(info -> info.getConfig().getName().startsWith("g")).size());

        // Delete answers true only when something was removed; the repeat returns false.
        assertTrue(this.service.delete("alpha"));
        assertFalse(this.service.exist("alpha"));
        assertFalse(this.service.delete("alpha"));
    }

    @Test
    void refusesToCreateANameTwice() {
        this.service.create(new PackageDescriptor.Builder("alpha", "market-alpha").build());

        // The clash is on the name alone; a different market name does not avoid it.
        assertThrows(PackageAlreadyExistException.class,
                () -> this.service.create(new PackageDescriptor.Builder("alpha", "market-other").build()));
        assertThrows(PackageAlreadyExistException.class,
                () -> this.service.create(new MockMartiniPackage("alpha", "market-other", "2.0").getInfo().getConfig()));
    }
}
