/*
 * A Consumer of Throwable, passed to lifecycle listener callbacks.
 */
package io.toro.martini.ipackage;

import java.util.function.Consumer;

public interface PackageLifecyleErrorConsumer extends Consumer<Throwable> { }
