package ca.syberia.workstation.services;

import ca.syberia.util.Service;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This is a service class which provides access to some of the
 * shared directories on the file system.
 */
public interface WorkstationFileSystemLocationService extends Service {

    /**
     * Provides a cached {@link java.io.File} object for the Installation
     * root of GUSTO.
     *
     * @return the installation root.
     */
    File getInstallationRoot();

    /**
     * Provides a cached {@link File} object for the shared data
     * directory.
     *
     * @return the shared data directory.
     */
    File getSharedDataDirectory();

    /**
     * Finds GUSTO's user specific licence file.  The user directory
     * is searched first, then the shared data directory.
     *
     * @return file for the user specific licence file.
     * @throws FileNotFoundException if the user's licence file
     *                               (or its directory) cannot be found.
     */
    File getLicenceFile() throws FileNotFoundException;

    /**
     * Provides the directory for storing logs specific to the user.
     *
     * @return the directory
     * @throws java.io.FileNotFoundException if the directory cannot be found.
     */
    File getUserLogsDirectory() throws FileNotFoundException;

    /**
     * Provides the directory which contains
     * configuration files which are specific to the user.
     *
     * @return the directory
     */
    File getUserConfigDirectory() throws FileNotFoundException;

    /**
     * Provides the user directory.
     *
     * @return the user directory.
     */
    File getUserDirectory();

    /**
     * Provides the directory which contains
     * configuration files which can be shared among
     * all products.
     *
     * @return the directory
     * @throws java.io.FileNotFoundException if the directory cannot be found.
     */
    File getCrossProductsSharedDirectory() throws FileNotFoundException;
}
