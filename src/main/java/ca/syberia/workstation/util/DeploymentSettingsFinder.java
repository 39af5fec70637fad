package ca.syberia.workstation.util;

/**
 * Each getter reports a missing setting by throwing IllegalArgumentException; the file system
 * service turns this into FileNotFoundException.
 */
public interface DeploymentSettingsFinder {
  /**
   * @return the installation root
   * @throws IllegalArgumentException
   */
  String getInstallationRoot() throws IllegalArgumentException;

  /**
   * @return the user directory or template
   * @throws java.lang.IllegalArgumentException
   */
  String getUserDir() throws IllegalArgumentException;

  /**
   * @return the share dirtemplate
   * @throws java.lang.IllegalArgumentException
   */
  String getSharedDir() throws IllegalArgumentException;

  /**
   * @return the licence file name
   * @throws java.lang.IllegalArgumentException
   */
  String getLicenceFile() throws IllegalArgumentException;
}
