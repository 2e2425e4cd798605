/*
 * A pair of callbacks run before and after a package lifecycle action; the after call also
 * receives the action's error, and both receive an error consumer.
 */
package io.toro.martini.ipackage;

public interface PackageLifeCycleListener {

    void before(MartiniPackage martiniPackage, final PackageLifecycleEventType lifecycleAction, final PackageLifecyleErrorConsumer errorConsumer);

    void after(MartiniPackage martiniPackage, final PackageLifecycleEventType lifecycleAction, final Throwable error, final PackageLifecyleErrorConsumer errorConsumer);
}
