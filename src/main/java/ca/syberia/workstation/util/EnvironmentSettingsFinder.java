/*
 * Reads platform environment settings; getters may signal unavailability with
 * IllegalArgumentException, and isWindows reports the platform.
 */
package ca.syberia.workstation.util;

public interface EnvironmentSettingsFinder {
  String getAppData() throws IllegalArgumentException;

  String getAllUsersProfile() throws IllegalArgumentException;

  String getUserProfile() throws IllegalArgumentException;

  String getSystemDrive() throws IllegalArgumentException;

  boolean isWindows();
}
