/*
 * Checks that InMemoryMartiniPackageRepository keeps package configs keyed by name and can find,
 * list, filter and delete them.
 */
package io.toro.martini.ipackage;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class InMemoryMartiniPackageRepositoryTest {

    @Test
    void savesFindsAndDeletesConfigsByName() {
        InMemoryMartiniPackageRepository repository = new InMemoryMartiniPackageRepository();
        PackageConfig alpha = new MockMartiniPackage("alpha", "market-alpha", "1.0").getInfo().getConfig();
        repository.save(alpha);
        repository.save(new MockMartiniPackage("beta", "market-beta", "1.0").getInfo().getConfig());

        // The lookup returns the very instance that was saved.
        assertSame(alpha, repository.findByName("alpha").get());
        assertEquals(new HashSet<>(Arrays.asList("alpha", "beta")), repository.packageNames());
        // The predicate keeps only beta, the single saved name starting with "b".
        assertEquals(1, repository.findAll(config -> config.getName().startsWith("b")).size());

        assertTrue(repository.deleteByName("alpha"));
        // A second delete of the same name returns false rather than throwing.
        assertFalse(repository.deleteByName("alpha"));
        assertFalse(repository.findByName("alpha").isPresent());
        assertEquals(1, repository.size());
    }
}
