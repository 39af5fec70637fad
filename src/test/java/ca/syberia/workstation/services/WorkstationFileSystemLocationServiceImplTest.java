/*
 * Checks how the workstation location service turns four system properties into files and
 * directories. setSettings points each property into a fresh temporary folder before every test,
 * and clearSettings removes them all afterwards, so these JVM-wide settings don't leak between
 * tests. The tests cover resolving and creating directories, failure at construction, the order of
 * licence-file lookup, and Windows variable expansion through a hand-set
 * EnvironmentSettingsFinder.
 */
package ca.syberia.workstation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.workstation.util.EnvironmentSettingsFinder;
import ca.syberia.workstation.util.SystemPropertyDeploymentSettingsFinder;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkstationFileSystemLocationServiceImplTest {

	/**
	 * Lists every property setSettings sets; a property added there must be added here too, or
	 * clearSettings will leave it behind.
	 */
	private static final String[] SETTINGS = { "INSTALLATION_ROOT", "USER_DIR", "SHARED_DIR", "LICENCE_FILE" };

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private File m_root;

	@Before
	public void setSettings() throws Exception {
		m_root = m_folder.getRoot();
		// The installation root must already exist, so newFolder creates it; the user and shared
		// directories are left absent for the service to create.
		System.setProperty( "INSTALLATION_ROOT", m_folder.newFolder( "install" ).getPath() );
		// %USERNAME% and $HOME are expanded from user.name and user.home, as the first test's
		// expected path shows; user u with home /h gives root/users/u/h.
		System.setProperty( "USER_DIR", m_root + "/users/%USERNAME%$HOME" );
		System.setProperty( "SHARED_DIR", m_root + "/shared" );
		// A bare file name; the service resolves it against the user directory, then the shared
		// one.
		System.setProperty( "LICENCE_FILE", "gusto.lic" );
	}

	@After
	public void clearSettings() {
		for ( String setting : SETTINGS ) {
			System.clearProperty( setting );
		}
	}

	@Test
	public void resolvesAndCreatesDirectoriesFromSettings() throws Exception {
		WorkstationFileSystemLocationService service = new WorkstationFileSystemLocationServiceImpl();

		File userDir = new File( m_root, "users/" + System.getProperty( "user.name" ) + System.getProperty( "user.home" ) );
		assertEquals( new File( m_root, "install" ), service.getInstallationRoot() );
		assertEquals( userDir, service.getUserDirectory() );
		assertEquals( new File( m_root, "shared" ), service.getSharedDataDirectory() );
		assertEquals( new File( userDir, "logs" ), service.getUserLogsDirectory() );
		assertEquals( new File( userDir, "config" ), service.getUserConfigDirectory() );
		for ( File dir : new File[] { userDir, service.getSharedDataDirectory(), service.getUserLogsDirectory(),
				service.getUserConfigDirectory() } ) {
			assertTrue( dir + " is created", dir.isDirectory() );
		}
	}

	@Test
	public void missingSettingAbsentRootOrFileForDirectoryFails() throws Exception {
		// Each of the three cases builds a new service, and each must throw FileNotFoundException:
		// a missing setting, a path to a regular file, and an absent installation root.
		System.clearProperty( "SHARED_DIR" );
		assertConstructionFails();

		// newFile makes an ordinary file, so the setting names something that exists but is not a
		// directory.
		System.setProperty( "SHARED_DIR", m_folder.newFile( "notADirectory" ).getPath() );
		assertConstructionFails();

		// Restores a valid SHARED_DIR, so the absent installation root is the only fault in the
		// last case.
		System.setProperty( "SHARED_DIR", m_root + "/shared" );
		System.setProperty( "INSTALLATION_ROOT", m_root + "/absent" );
		assertConstructionFails();
	}

	@Test
	public void licenceFileIsLookedForInUserThenSharedDirectory() throws Exception {
		WorkstationFileSystemLocationService service = new WorkstationFileSystemLocationServiceImpl();
		// One service is reused throughout, so the licence file is looked up on each call rather
		// than fixed at construction.
		try {
			service.getLicenceFile();
			fail( "no licence file exists yet" );
		} catch ( FileNotFoundException expected ) {
		}

		File shared = new File( service.getSharedDataDirectory(), "gusto.lic" );
		assertTrue( shared.createNewFile() );
		assertEquals( shared, service.getLicenceFile() );

		// Once a copy also exists in the user directory, it takes precedence over the shared one.
		File user = new File( service.getUserDirectory(), "gusto.lic" );
		assertTrue( user.createNewFile() );
		assertEquals( user, service.getLicenceFile() );

		// Clearing the setting after construction still changes the outcome, so LICENCE_FILE is
		// read again on each call.
		System.clearProperty( "LICENCE_FILE" );
		try {
			service.getLicenceFile();
			fail( "the licence setting is missing" );
		} catch ( FileNotFoundException expected ) {
		}
	}

	@Test
	public void expandsWindowsVariablesInUserDirectory() throws Exception {
		// Points the Windows variables at folders under the temporary root, so expansion can be
		// checked on any operating system.
		WindowsEnvironment environment = new WindowsEnvironment();
		environment.m_appData = m_root + "/roaming";
		environment.m_allUsersProfile = m_root + "/all";
		environment.m_userProfile = m_root + "/profile";
		environment.m_systemDrive = m_root + "/drive";

		assertEquals( new File( m_root, "roaming/gusto" ), userDirectory( "%APPDATA%/gusto", environment ) );
		assertEquals( new File( m_root, "profile/gusto" ), userDirectory( "%USERPROFILE%/gusto", environment ) );
		assertEquals( new File( m_root, "drive/gusto" ), userDirectory( "%SystemDrive%/gusto", environment ) );
		// Without APPDATA, the value comes from ALLUSERSPROFILE followed by a backslash and
		// Application Data; the expected path keeps that backslash as written.
		environment.m_appData = null;
		assertEquals( new File( m_root, "all\\Application Data/gusto" ), userDirectory( "%APPDATA%/gusto", environment ) );

		// With both APPDATA and ALLUSERSPROFILE unset, resolution has nothing to fall back on and
		// must fail.
		environment.m_allUsersProfile = null;
		try {
			userDirectory( "%APPDATA%/gusto", environment );
			fail( "neither APPDATA nor ALLUSERSPROFILE is set" );
		} catch ( FileNotFoundException expected ) {
		}
	}

	/**
	 * Each template gets its own service, built after USER_DIR is set, with system properties for
	 * settings and the given environment.
	 */
	private File userDirectory( String template, EnvironmentSettingsFinder environment ) throws FileNotFoundException {
		System.setProperty( "USER_DIR", template );
		return new WorkstationFileSystemLocationServiceImpl(
				new SystemPropertyDeploymentSettingsFinder(), environment ).getUserDirectory();
	}

	private static void assertConstructionFails() {
		try {
			new WorkstationFileSystemLocationServiceImpl();
			fail( "construction should fail" );
		} catch ( FileNotFoundException expected ) {
		}
	}

	/**
	 * The Windows environment, which this machine cannot give.
	 */
	private static class WindowsEnvironment implements EnvironmentSettingsFinder {
		/**
		 * A null field means the variable is unset, which the APPDATA fallback cases rely on.
		 */
		String m_appData;
		String m_allUsersProfile;
		String m_userProfile;
		String m_systemDrive;

		@Override
		public String getAppData() {
			return m_appData;
		}

		@Override
		public String getAllUsersProfile() {
			return m_allUsersProfile;
		}

		@Override
		public String getUserProfile() {
			return m_userProfile;
		}

		@Override
		public String getSystemDrive() {
			return m_systemDrive;
		}

		/**
		 * Reports Windows whatever the actual machine is, so the Windows expansion rules are
		 * applied.
		 */
		@Override
		public boolean isWindows() {
			return true;
		}
	}
}
