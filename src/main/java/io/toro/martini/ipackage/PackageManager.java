/*
 * Package management by name: load, unload, start and stop, each taking an immediate flag, plus
 * writing a package's exceptions to an output stream in a given write mode, and a destroy
 * operation. It also acts as a MartiniPackageProvider, and loadPackage returns the package and can
 * report a name that is not found.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.exception.PackageNotFoundException;

import java.io.OutputStream;

public interface PackageManager extends MartiniPackageProvider {

    MartiniPackage loadPackage(String name, boolean immediate) throws PackageLifeCycleException, PackageNotFoundException;

    void unloadPackage(String name, boolean immediate) throws PackageLifeCycleException;

    void startPackage(String name, boolean immediate) throws PackageLifeCycleException;

    void stopPackage(String name, boolean immediate) throws PackageLifeCycleException;

    void writePackageExceptions(String name, OutputStream outputStream, PackageExceptionsWriteMode writeMode);

    void destroy();
}
