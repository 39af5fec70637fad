/*
 * Supplies deployment paths and the licence file name from JVM system properties, each read
 * through one helper that turns a missing property into IllegalArgumentException, which the
 * file-system location service converts to FileNotFoundException.
 */
package ca.syberia.workstation.util;

public class SystemPropertyDeploymentSettingsFinder implements DeploymentSettingsFinder {
  private static final String INSTALLATION_ROOT = "INSTALLATION_ROOT";
  private static final String USER_DIR = "USER_DIR";
  private static final String SHARED_DIR = "SHARED_DIR";
  private static final String LICENCE_FILE = "LICENCE_FILE";

  @Override
  public String getInstallationRoot() throws IllegalArgumentException {
    return getProperty(INSTALLATION_ROOT);
  }

  @Override
  public String getLicenceFile() throws IllegalArgumentException {
    return getProperty(LICENCE_FILE);
  }

  @Override
  public String getSharedDir() throws IllegalArgumentException {
    return getProperty(SHARED_DIR);
  }

  @Override
  public String getUserDir() throws IllegalArgumentException {
    return getProperty(USER_DIR);
  }

  /**
   * An empty property value is returned unchanged; only an absent property raises the exception.
   */
  private String getProperty(final String key) throws IllegalArgumentException {
    String value = System.getProperty(key);
    if (value == null) {
      throw new IllegalArgumentException("Cannot find system property " + key);
    }
    return value;
  }
}
