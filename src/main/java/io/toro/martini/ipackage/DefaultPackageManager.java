/*
 * Manages packages by name. loadPackage looks a name up in the info service, wraps the result in a
 * MockMartiniPackage and stores it in a repository. Every transition is handed to a lifecycle
 * manager whose per-package PackageLifeCycle is built from the component factories and one shared
 * event publisher. All loads, starts, stops and unloads pass through run, which either does the
 * work at once on the caller's thread or queues it on a single-thread executor. Both paths hold
 * the same lock, so transitions never overlap. Immediate failures propagate to the caller, while
 * queued ones are only logged. destroy drains the queue before unloading everything.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.exception.PackageNotFoundException;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultPackageManager implements PackageManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPackageManager.class);

    private final PackageInfoService packageInfoService;
    private final MartiniPackageRepository repository = new SimpleMapMartiniPackageRepository(new ConcurrentHashMap<>());
    private final PackageLifeCycleManager lifeCycleManager;
    /**
     * A single worker thread runs queued work in the order it was submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards the repository and the lifecycle manager for both immediate and queued work; Java
     * monitors are reentrant, so loadPackage can hold it while run takes it again.
     */
    private final Object lock = new Object();

    public DefaultPackageManager(PackageInfoService packageInfoService,
                                 List<Function<MartiniPackage, PackageComponent>> loadComponentFactories,
                                 List<Function<MartiniPackage, PackageComponent>> startComponentFactories,
                                 List<PackageLifeCycleListener> listeners) {
        this.packageInfoService = Objects.requireNonNull(packageInfoService, "packageInfoService is null");
        Objects.requireNonNull(loadComponentFactories, "loadComponentFactories is null");
        Objects.requireNonNull(startComponentFactories, "startComponentFactories is null");
        final PackageLifeCycleEventPublisher eventPublisher = new DefaultPackageLifeCycleEventPublisher(listeners);
        // The PackageLifeCycle constructor takes start components before load components, the
        // reverse of this constructor's parameters; each invocation calls every factory again,
        // giving fresh component instances.
        this.lifeCycleManager = new DefaultPackageLifeCycleManager(martiniPackage -> new PackageLifeCycle(martiniPackage,
                createComponents(martiniPackage, startComponentFactories),
                createComponents(martiniPackage, loadComponentFactories),
                eventPublisher));
    }

    @Override
    public MartiniPackage loadPackage(String name, boolean immediate) throws PackageLifeCycleException, PackageNotFoundException {
        synchronized (this.lock) {
            // An existing package is reused, so loading a name twice keeps one instance in the
            // repository.
            MartiniPackage martiniPackage = this.repository.getPackage(name).orElse(null);
            if (martiniPackage == null) {
                final PackageInfo packageInfo = this.packageInfoService.findByName(name)
                        .orElseThrow(() -> new PackageNotFoundException("Martini Package [" + name + "] not found"));
                martiniPackage = new MockMartiniPackage(packageInfo.getConfig().getPackageDescriptor()).packageInfo(packageInfo);
                this.repository.savePackage(martiniPackage);
            }
            // The lambda below needs an effectively final copy, because martiniPackage may be
            // reassigned above.
            final MartiniPackage loadedPackage = martiniPackage;
            // With immediate=false the package is returned before the load has run, so its state
            // may not yet reflect the load.
            run(name, immediate, () -> this.lifeCycleManager.load(loadedPackage));
            return martiniPackage;
        }
    }

    @Override
    public void unloadPackage(String name, boolean immediate) throws PackageLifeCycleException {
        // Removal follows the unload in the same work unit; if the unload throws, the package
        // stays in the repository.
        run(name, immediate, () -> {
            this.lifeCycleManager.unload(name);
            this.repository.removePackage(name);
        });
    }

    @Override
    public void startPackage(String name, boolean immediate) throws PackageLifeCycleException {
        run(name, immediate, () -> this.lifeCycleManager.start(name));
    }

    @Override
    public void stopPackage(String name, boolean immediate) throws PackageLifeCycleException {
        run(name, immediate, () -> this.lifeCycleManager.stop(name));
    }

    @Override
    public void writePackageExceptions(String name, OutputStream outputStream, PackageExceptionsWriteMode writeMode) {
        Objects.requireNonNull(outputStream, "outputStream is null");
        synchronized (this.lock) {
            final PackageErrorCollector errorCollector = this.repository.getPackage(name)
                    .orElseThrow(() -> new PackageNotFoundException("Martini Package [" + name + "] not found"))
                    .getErrorCollector();
            final List<Throwable> exceptions = new ArrayList<>();
            // WARNINGS skips errors and ERRORS skips warnings, and any other mode writes both,
            // with errors first.
            if (writeMode != PackageExceptionsWriteMode.WARNINGS) {
                exceptions.addAll(errorCollector.getErrors());
            }
            if (writeMode != PackageExceptionsWriteMode.ERRORS) {
                exceptions.addAll(errorCollector.getWarnings());
            }
            // The PrintStream is only flushed, never closed, so the caller's stream stays open.
            final PrintStream printStream = new PrintStream(outputStream);
            exceptions.forEach(exception -> exception.printStackTrace(printStream));
            printStream.flush();
        }
    }

    @Override
    public void destroy() {
        // After shutdown, further queued run calls are rejected by the executor. The wait has
        // effectively no time limit, so all work already queued finishes first.
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // The thread's interrupt flag is restored, and the unloads below still run.
            Thread.currentThread().interrupt();
        }
        synchronized (this.lock) {
            for (MartiniPackage martiniPackage : this.repository.getPackages()) {
                // Each unload runs immediately on this thread, so an exception thrown here stops
                // the loop.
                unloadPackage(martiniPackage.getName(), true);
            }
        }
    }

    @Override
    public Collection<MartiniPackage> getPackages() {
        return this.repository.getPackages();
    }

    @Override
    public Optional<MartiniPackage> getPackage(String packageName) {
        return this.repository.getPackage(packageName);
    }

    @Override
    public Collection<MartiniPackage> getLoadedPackages() {
        return this.repository.getLoadedPackages();
    }

    @Override
    public MartiniPackage getLoadedPackage(String martiniPackageName) {
        return this.repository.getLoadedPackage(martiniPackageName);
    }

    /**
     * In immediate mode an exception from work reaches the caller; queued work catches only
     * RuntimeException and logs it with the package name.
     */
    private void run(String name, boolean immediate, Runnable work) {
        if (immediate) {
            synchronized (this.lock) {
                work.run();
            }
            return;
        }
        this.executor.execute(() -> {
            synchronized (this.lock) {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Martini Package [" + name + "] failed in queued work", e);
                }
            }
        });
    }

    /**
     * Builds one component per factory, in factory order; an empty factory list gives an empty
     * component list.
     */
    private static List<PackageComponent> createComponents(MartiniPackage martiniPackage,
                                                           List<Function<MartiniPackage, PackageComponent>> factories) {
        return factories.stream()
                .map(factory -> factory.apply(martiniPackage))
                .collect(Collectors.toList());
    }
}
