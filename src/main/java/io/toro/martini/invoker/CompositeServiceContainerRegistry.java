/*
 * Declares a registry interface with no members.
 */
package io.toro.martini.invoker;

public interface CompositeServiceContainerRegistry {
}
