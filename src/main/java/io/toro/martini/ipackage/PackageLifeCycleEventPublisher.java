/*
 * Publishes package lifecycle events: one call before an action begins and one after it ends,
 * carrying the action's throwable, which PackageLifeCycle passes as null on success.
 */
package io.toro.martini.ipackage;

interface PackageLifeCycleEventPublisher {

    void publishBefore(MartiniPackage martiniPackage, PackageLifecycleEventType action);

    void publishAfter(MartiniPackage martiniPackage, PackageLifecycleEventType action, Throwable exception);

    /**
     * Shared publisher whose methods do nothing; PackageLifeCycle uses it when it is given a null
     * publisher.
     */
    public static final PackageLifeCycleEventPublisher NO_OP_PUBLISHER = new PackageLifeCycleEventPublisher() {
        @Override
        public void publishBefore(MartiniPackage martiniPackage, PackageLifecycleEventType event) {
        }

        @Override
        public void publishAfter(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable throwable) {
        }
    };
}
