/*
 * Exercises DefaultPackageManager over one registered package, alpha, using recording components
 * and a recording listener, then checks states, thrown exceptions and the exact order of calls.
 * Components and the listener append "name.method" or "before/after ACTION STATE" entries to a
 * shared calls list. They throw or report an error whenever their key is in the failing set. A
 * latch gates every component start, so a test can hold queued work and see that it has not run
 * yet. Each test builds its manager with newManager first, and the after-each hook destroys it.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.exception.PackageIllegalStateException;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.exception.PackageNotFoundException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class DefaultPackageManagerTest {

    /**
     * Synchronized because queued work can append entries from a thread other than the test's
     * while the test reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keys are "component.method", such as "second.start", or "listener.ACTION", such as
     * "listener.START"; tests change the set between calls, so a failure affects only the calls
     * made while its key is present.
     */
    private final Set<String> failing = new HashSet<>();
    private final MockPackageInfoService infoService = new MockPackageInfoService(new HashMap<>());
    /**
     * A zero count makes every await return at once; the queueing test swaps in a count of one to
     * hold each start until it counts down.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    private PackageManager manager;

    @AfterEach
    void destroyManager() {
        // Runs after every test; each test assigns the manager through newManager before anything
        // else.
        this.manager.destroy();
    }

    @Test
    void loadsStartsStopsAndUnloadsAPackage() {
        // One load-phase component, "load", and two start-phase components, "first" and "second".
        newManager(Collections.singletonList("load"), Arrays.asList("first", "second"));

        this.manager.loadPackage("alpha", true);
        assertEquals(PackageState.LOADED, this.manager.getPackage("alpha").get().getState());
        this.manager.startPackage("alpha", true);
        assertEquals(PackageState.STARTED, this.manager.getLoadedPackage("alpha").getState());
        this.manager.stopPackage("alpha", true);
        assertEquals(PackageState.LOADED, this.manager.getPackage("alpha").get().getState());
        this.manager.unloadPackage("alpha", true);

        assertTrue(this.manager.getPackages().isEmpty());
        // The trace shows each phase validating all its components before starting any, and
        // stopping start components in reverse order, second before first. Load components stop
        // only on unload, and the listener sees the transitional state before and the resulting
        // state after.
        assertEquals(Arrays.asList(
                "before LOAD LOADING", "load.validate", "load.start", "after LOAD LOADED",
                "before START STARTING", "first.validate", "second.validate", "first.start", "second.start", "after START STARTED",
                "before STOP STOPPING", "second.stop", "first.stop", "after STOP LOADED",
                "before UNLOAD UNLOADING", "load.stop", "after UNLOAD UNLOADED"), this.calls);
    }

    @Test
    void rollsBackAFailedLoadAndLoadsAgainOnceItNoLongerFails() {
        // The failure is injected into the load phase, in the second of two components.
        newManager(Arrays.asList("first", "second"), Collections.emptyList());
        this.failing.add("second.start");

        assertThrows(PackageLifeCycleException.class, () -> this.manager.loadPackage("alpha", true));
        assertEquals(PackageState.LOAD_FAILED, this.manager.getPackage("alpha").get().getState());
        // Both components are rolled back in declaration order, including second whose start
        // threw, and the listener's after call sees LOAD_FAILED.
        assertEquals(Arrays.asList("before LOAD LOADING", "first.validate", "second.validate", "first.start", "second.start",
                "first.rollBack", "second.rollBack", "after LOAD LOAD_FAILED"), this.calls);
        // ERRORS mode writes a message naming both the failed component and the package.
        assertTrue(exceptions(PackageExceptionsWriteMode.ERRORS)
                .contains("There was a problem in initializing up Life Cycle 'second' in Martini Package 'alpha'"));

        this.failing.clear();
        this.manager.loadPackage("alpha", true);
        assertEquals(PackageState.LOADED, this.manager.getPackage("alpha").get().getState());
        // After a successful reload the ALL output is empty, so the earlier load failure is no
        // longer written out.
        assertEquals("", exceptions(PackageExceptionsWriteMode.ALL));
    }

    @Test
    void rollsBackAFailedStartAndCollectsEveryFailedStop() {
        newManager(Collections.emptyList(), Arrays.asList("first", "second"));
        this.manager.loadPackage("alpha", true);
        // Injected only after loading, so only the start phase fails.
        this.failing.add("second.start");

        assertThrows(PackageLifeCycleException.class, () -> this.manager.startPackage("alpha", true));
        assertEquals(PackageState.START_FAILED, this.manager.getPackage("alpha").get().getState());
        // Both start components are rolled back, as on a failed load.
        assertTrue(this.calls.containsAll(Arrays.asList("first.rollBack", "second.rollBack")));

        this.failing.clear();
        this.failing.addAll(Arrays.asList("first.stop", "second.stop"));
        // A START_FAILED package can be started again once the failure is cleared.
        this.manager.startPackage("alpha", true);
        // Both stops throw, yet stopPackage returns normally and the package goes back to LOADED;
        // the errors are written out under a single MultiplePackageComponentLifeCycleException.
        this.manager.stopPackage("alpha", true);
        assertEquals(PackageState.LOADED, this.manager.getPackage("alpha").get().getState());
        assertTrue(exceptions(PackageExceptionsWriteMode.ERRORS)
                .contains(MultiplePackageComponentLifeCycleException.class.getName()));
    }

    @Test
    void writesWhatAListenerReportsAsAWarning() {
        newManager(Collections.emptyList(), Collections.emptyList());
        // The listener reports through its error consumer on START instead of throwing.
        this.failing.add("listener.START");

        this.manager.loadPackage("alpha", true);
        this.manager.startPackage("alpha", true);

        // The listener's report is written as a warning only, and the start still completes
        // without throwing.
        assertTrue(exceptions(PackageExceptionsWriteMode.WARNINGS).contains("listener rejects START"));
        assertEquals("", exceptions(PackageExceptionsWriteMode.ERRORS));
    }

    @Test
    void refusesUnknownAndUnloadedPackages() {
        newManager(Collections.emptyList(), Collections.emptyList());

        // A name the info service does not know gives PackageNotFoundException, both for loading
        // and for writing exceptions.
        assertThrows(PackageNotFoundException.class, () -> this.manager.loadPackage("unknown", true));
        assertThrows(PackageNotFoundException.class,
                () -> this.manager.writePackageExceptions("unknown", new ByteArrayOutputStream(), PackageExceptionsWriteMode.ALL));
        // alpha is registered but never loaded, so calls that need a loaded package give
        // PackageIllegalStateException instead.
        assertThrows(PackageIllegalStateException.class, () -> this.manager.startPackage("alpha", true));
        assertThrows(PackageIllegalStateException.class, () -> this.manager.getLoadedPackage("alpha"));
    }

    @Test
    void queuesWorkThatIsNotImmediate() {
        newManager(Collections.singletonList("load"), Collections.emptyList());
        // Holds the "load" component's start until the countdown below.
        this.gate = new CountDownLatch(1);

        // With immediate false the call returns the package without waiting, and the start request
        // is queued behind the blocked load.
        MartiniPackage alpha = this.manager.loadPackage("alpha", false);
        this.manager.startPackage("alpha", false);
        assertFalse(this.calls.contains("load.start"));
        // Releasing the gate lets the queued load and start finish; destroy then stops and unloads
        // the package, as the trace below shows.
        this.gate.countDown();
        this.manager.destroy();

        assertEquals(PackageState.UNLOADED, alpha.getState());
        assertTrue(this.manager.getPackages().isEmpty());
        // With no start components the START phase records only the listener's before and after
        // entries.
        assertEquals(Arrays.asList("before LOAD LOADING", "load.validate", "load.start", "after LOAD LOADED",
                "before START STARTING", "after START STARTED", "before STOP STOPPING", "after STOP LOADED",
                "before UNLOAD UNLOADING", "load.stop", "after UNLOAD UNLOADED"), this.calls);
    }

    /**
     * Registers alpha in the info service; create refuses a name it already holds, so each test
     * calls this once, on the fresh service JUnit gives every test method through a new test
     * instance by default.
     */
    private void newManager(List<String> loadComponents, List<String> startComponents) {
        this.infoService.create(new PackageDescriptor.Builder("alpha", "market-alpha").version("1.0").build());
        this.manager = new DefaultPackageManager(this.infoService, components(loadComponents), components(startComponents),
                Collections.singletonList(new RecordingListener()));
    }

    /**
     * Each name becomes a factory that makes a fresh RecordingComponent for whatever package the
     * manager passes in; the lambda captures that iteration's name.
     */
    private List<Function<MartiniPackage, PackageComponent>> components(List<String> names) {
        final List<Function<MartiniPackage, PackageComponent>> factories = new ArrayList<>();
        for (String name : names) {
            factories.add(martiniPackage -> new RecordingComponent(name, martiniPackage));
        }
        return factories;
    }

    /**
     * Writes alpha's recorded exceptions filtered by the write mode and decodes the bytes with the
     * platform default charset.
     */
    private String exceptions(PackageExceptionsWriteMode writeMode) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.manager.writePackageExceptions("alpha", out, writeMode);
        return out.toString();
    }

    /**
     * Records each lifecycle call and fails it when its key is in the failing set.
     */
    private final class RecordingComponent implements PackageComponent {

        private final String name;
        private final MartiniPackage martiniPackage;

        RecordingComponent(String name, MartiniPackage martiniPackage) {
            this.name = name;
            this.martiniPackage = martiniPackage;
        }

        /**
         * The call is recorded before the failure check, so a failing call still shows up in the
         * trace, as "second.start" does before the rollbacks.
         */
        private void call(String method) {
            calls.add(this.name + "." + method);
            if (failing.contains(this.name + "." + method)) {
                // The exception carries this component along with a message naming the failed
                // method.
                throw new PackageComponentException(this, this.name + " failed to " + method);
            }
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public MartiniPackage getMartiniPackage() {
            return this.martiniPackage;
        }

        @Override
        public void validate() {
            call("validate");
        }

        @Override
        public void start() {
            try {
                // The boolean result is ignored, so after five seconds without a countdown the
                // start goes ahead anyway.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt while waiting surfaces as an unchecked exception, since this start
                // declares no checked ones.
                throw new IllegalStateException(e);
            }
            call("start");
        }

        @Override
        public void stop() {
            call("stop");
        }

        @Override
        public void rollBack() {
            call("rollBack");
        }
    }

    /**
     * Records each lifecycle event together with the state the package holds at that moment.
     */
    private final class RecordingListener implements PackageLifeCycleListener {

        @Override
        public void before(MartiniPackage martiniPackage, PackageLifecycleEventType lifecycleAction,
                           PackageLifecyleErrorConsumer errorConsumer) {
            calls.add("before " + lifecycleAction + " " + martiniPackage.getState());
            // Rejects by passing an exception to the consumer rather than throwing, which the
            // warning test expects to be written as a warning.
            if (failing.contains("listener." + lifecycleAction)) {
                errorConsumer.accept(new IllegalStateException("listener rejects " + lifecycleAction));
            }
        }

        @Override
        public void after(MartiniPackage martiniPackage, PackageLifecycleEventType lifecycleAction, Throwable error,
                          PackageLifecyleErrorConsumer errorConsumer) {
            // The error argument is not recorded; only the action and the resulting state, such as
            // LOAD_FAILED, go into the trace.
            calls.add("after " + lifecycleAction + " " + martiniPackage.getState());
        }
    }
}
