/*
 * Reads four Windows environment variables through one private helper, which throws
 * IllegalArgumentException off Windows and otherwise returns the System.getenv value, null when
 * the variable is unset.
 */
package ca.syberia.workstation.util;

import ca.syberia.util.PlatformHelper;

public class EnvironmentSettingsFinderImpl implements EnvironmentSettingsFinder {
  private static final String ALLUSERSPROFILE = "ALLUSERSPROFILE";
  private static final String APPDATA = "APPDATA";
  private static final String SYSTEM_DRIVE = "SystemDrive";
  private static final String USERPROFILE = "USERPROFILE";

  @Override
  public String getAllUsersProfile() throws IllegalArgumentException {
    return getWindowsEnvironmentValue(ALLUSERSPROFILE);
  }

  @Override
  public String getAppData() throws IllegalArgumentException {
    return getWindowsEnvironmentValue(APPDATA);
  }

  @Override
  public String getSystemDrive() throws IllegalArgumentException {
    return getWindowsEnvironmentValue(SYSTEM_DRIVE);
  }

  @Override
  public String getUserProfile() throws IllegalArgumentException {
    return getWindowsEnvironmentValue(USERPROFILE);
  }

  /**
   * The platform check runs first, so on other platforms callers get an exception instead of a
   * null that would look like an unset variable.
   */
  private String getWindowsEnvironmentValue(final String variable) {
    if (!isWindows()) {
      throw new IllegalArgumentException(variable + " is only defined on Windows machines.");
    }
    return getEnvironmentValue(variable);
  }

  private String getEnvironmentValue(final String variable) {
    return System.getenv(variable);
  }

  /**
   * Every getter above relies on this PlatformHelper result for its guard.
   */
  @Override
  public boolean isWindows() {
    return PlatformHelper.isWindows();
  }
}
