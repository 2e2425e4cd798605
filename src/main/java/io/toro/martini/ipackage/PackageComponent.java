/*
 * Declares a component's name, owning package, and its validate, start, stop and rollBack calls.
 */
package io.toro.martini.ipackage;

public interface PackageComponent {

    String getName();

    MartiniPackage getMartiniPackage();

    void validate();

    void start();

    void stop();

    void rollBack();
}
