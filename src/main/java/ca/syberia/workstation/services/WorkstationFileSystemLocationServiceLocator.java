package ca.syberia.workstation.services;

/**
 * This interface is used by clients of the {@link WorkstationFileSystemLocationService}.
 */
public interface WorkstationFileSystemLocationServiceLocator {
    /**
     * Obtain the service
     *
     * @return the service
     */
    WorkstationFileSystemLocationService getFileSystemLocationService();
}
