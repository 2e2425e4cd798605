/*
 * Implements the memberless registry interface with an empty final class.
 */
package io.toro.martini.invoker;

public final class CompositeServiceContainerRegistryImpl implements CompositeServiceContainerRegistry {
}
