/*
 * Runs a package manager through a full cycle of package operations, printing each component call
 * and listener event. It registers three descriptors with a mock info service. It builds a
 * DefaultPackageManager with no load-time components, one start-time PrintingComponent factory and
 * one PrintingListener. It then loads and starts each package, stops orders, unloads reports,
 * tries an unregistered name, prints billing's errors and destroys the manager. Every call passes
 * immediate=true, so each operation runs on the main thread under the manager's lock and its
 * exceptions reach these catch blocks.
 */
import io.toro.martini.ipackage.DefaultPackageManager;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MockPackageInfoService;
import io.toro.martini.ipackage.PackageComponent;
import io.toro.martini.ipackage.PackageDescriptor;
import io.toro.martini.ipackage.PackageExceptionsWriteMode;
import io.toro.martini.ipackage.PackageLifeCycleListener;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageLifecyleErrorConsumer;
import io.toro.martini.ipackage.PackageManager;
import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.exception.PackageNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public final class PackageManagerExample {

    public static void main(String[] args) {
        MockPackageInfoService infoService = new MockPackageInfoService(new HashMap<>());
        for (String name : Arrays.asList("orders", "billing", "reports")) {
            // Each descriptor gets marketplace id "example-" plus its name and version "1.0", e.g.
            // orders becomes ("orders", "example-orders", "1.0").
            infoService.create(new PackageDescriptor.Builder(name, "example-" + name).version("1.0").build());
        }
        // The constructor takes load factories before start factories, so the empty list means no
        // load components and PrintingComponent::new runs as the one start factory.
        PackageManager manager = new DefaultPackageManager(infoService, Collections.emptyList(),
                Collections.singletonList(PrintingComponent::new), Collections.singletonList(new PrintingListener()));

        for (String name : Arrays.asList("orders", "billing", "reports")) {
            manager.loadPackage(name, true);
            try {
                // PackageComponentException extends PackageLifeCycleException, so billing's start
                // failure is covered by this catch without stopping the loop.
                manager.startPackage(name, true);
            } catch (PackageLifeCycleException e) {
                System.out.println("Start failed: " + e.getMessage());
            }
        }
        System.out.println("Loaded packages: " + manager.getLoadedPackages());

        manager.stopPackage("orders", true);
        manager.unloadPackage("reports", true);
        System.out.println("Packages after stopping orders and unloading reports: " + manager.getPackages());

        // No descriptor named inventory was created, and loadPackage throws
        // PackageNotFoundException when the info service lookup comes back empty.
        try {
            manager.loadPackage("inventory", true);
        } catch (PackageNotFoundException e) {
            System.out.println("Not found: " + e.getMessage());
        }

        System.out.println("Errors of billing:");
        // ERRORS mode prints only collected errors, leaving out warnings that listeners reported.
        manager.writePackageExceptions("billing", System.out, PackageExceptionsWriteMode.ERRORS);

        // destroy waits for queued work, then unloads every package still in the repository.
        manager.destroy();
        System.out.println("Packages after destroy: " + manager.getPackages());
    }

    /**
     * Prints each lifecycle call with its package name; start throws for billing so the failure
     * path runs.
     */
    private static final class PrintingComponent implements PackageComponent {

        private final MartiniPackage martiniPackage;

        PrintingComponent(MartiniPackage martiniPackage) {
            this.martiniPackage = martiniPackage;
        }

        @Override
        public String getName() {
            return "printer";
        }

        @Override
        public MartiniPackage getMartiniPackage() {
            return this.martiniPackage;
        }

        @Override
        public void validate() {
            System.out.println("  printer: validate " + this.martiniPackage.getName());
        }

        @Override
        public void start() {
            System.out.println("  printer: start " + this.martiniPackage.getName());
            if ("billing".equals(this.martiniPackage.getName())) {
                throw new PackageComponentException(this, "billing has no payment gateway");
            }
        }

        @Override
        public void stop() {
            System.out.println("  printer: stop " + this.martiniPackage.getName());
        }

        @Override
        public void rollBack() {
            System.out.println("  printer: roll back " + this.martiniPackage.getName());
        }
    }

    /**
     * Prints the action, package name and current state around each transition, ignoring the error
     * argument and the error consumer.
     */
    private static final class PrintingListener implements PackageLifeCycleListener {

        @Override
        public void before(MartiniPackage martiniPackage, PackageLifecycleEventType lifecycleAction,
                           PackageLifecyleErrorConsumer errorConsumer) {
            System.out.println("before " + lifecycleAction + " " + martiniPackage.getName() + ": " + martiniPackage.getState());
        }

        @Override
        public void after(MartiniPackage martiniPackage, PackageLifecycleEventType lifecycleAction, Throwable error,
                          PackageLifecyleErrorConsumer errorConsumer) {
            System.out.println("after " + lifecycleAction + " " + martiniPackage.getName() + ": " + martiniPackage.getState());
        }
    }
}
