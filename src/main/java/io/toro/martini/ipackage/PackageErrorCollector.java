/*
 * Records errors and warnings in two maps keyed by lifecycle event type, so one phase's entries
 * can be cleared without touching the others. The getters flatten a map into a new list ordered
 * first by enum declaration (LOAD, UNLOAD, START, STOP), then by insertion order within each type.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

final class PackageErrorCollector {

    private final Map<PackageLifecycleEventType, List<Throwable>> errors = new EnumMap<>(PackageLifecycleEventType.class);
    private final Map<PackageLifecycleEventType, List<Throwable>> warnings = new EnumMap<>(PackageLifecycleEventType.class);

    void addError(PackageLifecycleEventType type, Throwable error) {
        // The list for a type is created on the first add, so types with nothing recorded have no
        // entry.
        this.errors.computeIfAbsent(type, key -> new ArrayList<>()).add(error);
    }

    void addWarning(PackageLifecycleEventType type, Throwable warning) {
        this.warnings.computeIfAbsent(type, key -> new ArrayList<>()).add(warning);
    }

    List<Throwable> getErrors() {
        return all(this.errors);
    }

    List<Throwable> getWarnings() {
        return all(this.warnings);
    }

    void clearErrors(PackageLifecycleEventType type) {
        this.errors.remove(type);
    }

    /**
     * Clears one type's errors and warnings while leaving the other types' entries in place.
     */
    void clearErrorsAndWarnings(PackageLifecycleEventType type) {
        clearErrors(type);
        this.warnings.remove(type);
    }

    private static List<Throwable> all(Map<PackageLifecycleEventType, List<Throwable>> exceptions) {
        // A new list is built on each call, so callers changing it do not alter the collector.
        final List<Throwable> all = new ArrayList<>();
        exceptions.values().forEach(all::addAll);
        return all;
    }
}
