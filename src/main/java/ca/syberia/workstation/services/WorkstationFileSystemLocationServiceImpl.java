package ca.syberia.workstation.services;

import ca.syberia.util.Log;
import ca.syberia.workstation.util.DeploymentSettingsFinder;
import ca.syberia.workstation.util.EnvironmentSettingsFinder;
import ca.syberia.workstation.util.EnvironmentSettingsFinderImpl;
import ca.syberia.workstation.util.SystemPropertyDeploymentSettingsFinder;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Resolves the installation, user and shared directories once, at construction, and keeps them.
 * The installation root must already exist, while the user and shared directories are created when
 * absent.
 */
public class  WorkstationFileSystemLocationServiceImpl
		implements WorkstationFileSystemLocationService {

	/**
	 * Replaced with the user.name system property on every platform, before any platform-specific
	 * variable is expanded.
	 */
	static final String USER_NAME_VARIABLE = "%USERNAME%";
	/**
	 * The root directory for gusto configuration files.
	 */
	static final String CONFIG_DIR = "config";

	/**
	 * The root directory for gusto logs.
	 */
	static final String LOGS_DIR = "logs";
	private static final String USER_HOME = "user.home";
	private static final String USER_NAME = "user.name";
	protected static final String APPDATA_VARIABLE = "%APPDATA%";
	private static final String USERPROFILE_VARIABLE = "%USERPROFILE%";
	private static final String SYSTEM_DRIVE_VARIABLE = "%SystemDrive%";
	private static final String HOME_VARIABLE = "$HOME";
	private static final String APPDATA = "APPDATA";

	private final File m_userDir;
	private final File m_installationRoot;
	private final File m_sharedDataDir;
	/**
	 * The property getter
	 */
	private final DeploymentSettingsFinder m_sysPropGetter;
	private final EnvironmentSettingsFinder m_environmentSettingsGetter;

	/**
	 * Construct an instance of this service.
	 *
	 * @throws java.io.FileNotFoundException
	 */
	public WorkstationFileSystemLocationServiceImpl()
			throws FileNotFoundException {
		this(new SystemPropertyDeploymentSettingsFinder());
	}

	/**
	 * Constructs an instance of this service
	 *
	 * @param finder getter which will be used to find the system
	 *               properties which determine the values which will be returned
	 *               by the operations on this class.
	 * @throws java.io.FileNotFoundException
	 */
	WorkstationFileSystemLocationServiceImpl(DeploymentSettingsFinder finder)
			throws FileNotFoundException {
		this(finder, new EnvironmentSettingsFinderImpl());
	}

	/**
	 * Constructs an instance of this service
	 *
	 * @param finder            a getter for Deployment settinsg
	 * @param environmentFinder getter which will be used to find the system
	 *                          properties which determine the values which will be returned
	 *                          by the operations on this class.
	 * @throws FileNotFoundException if installationRoot or shared dir cannot be found
	 */
	WorkstationFileSystemLocationServiceImpl(
			final DeploymentSettingsFinder finder,
			final EnvironmentSettingsFinder environmentFinder)
			throws FileNotFoundException {
		m_sysPropGetter = finder;
		m_environmentSettingsGetter = environmentFinder;
		// The finder reports missing settings as IllegalArgumentException. They are rethrown as
		// FileNotFoundException, so construction fails with the one checked type.
		try {
			m_installationRoot = checkDirExistence(
					finder.getInstallationRoot(), false);

			// Only the user directory goes through variable substitution; the installation and
			// shared paths are used as given.
			m_userDir = checkDirExistence(substituteDirectoryPath(finder.getUserDir()),
					true);

			m_sharedDataDir = checkDirExistence(finder.getSharedDir(), true);
		}
		catch (IllegalArgumentException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}


	@Override
	public File getInstallationRoot() {
		return m_installationRoot;
	}

	@Override
	public File getLicenceFile() throws FileNotFoundException {
		String licenceFileName = null;
		// A missing licence setting is reported as FileNotFoundException, like a missing file.
		try {
			licenceFileName = m_sysPropGetter.getLicenceFile();
		}
		catch (IllegalArgumentException e) {
			throw new FileNotFoundException(e.getMessage());
		}

		// First look in the user dir for the licence file
		File licence = new File(getUserDirectory(), licenceFileName);
		if (!licence.exists()) {
			// Failed to find the file in the user dir, look in the
			// shared data dir
			licence = new File(getSharedDataDirectory(), licenceFileName);
			if (!licence.exists()) {
				// The message names only the shared-directory path, which is the last location
				// tried.
				throw new FileNotFoundException("Cannot find file "
						+ licence.getAbsolutePath());
			}
		}
		return licence;
	}

	@Override
	public File getUserLogsDirectory() throws FileNotFoundException {
		// The directory is created on first request if absent, so callers may receive a new, empty
		// directory.
		return checkDirExistence(new File(m_userDir, LOGS_DIR), true);
	}

	@Override
	public File getUserDirectory() {
		return m_userDir;
	}

	@Override
	public File getCrossProductsSharedDirectory() throws FileNotFoundException {
		throw new UnsupportedOperationException("This feature is yet to be developed");
	}

	@Override
	public File getSharedDataDirectory() {
		return m_sharedDataDir;
	}

	@Override
	public File getUserConfigDirectory() throws FileNotFoundException {
		return checkDirExistence(new File(m_userDir, CONFIG_DIR), true);
	}

	@Override
	public String getServiceName() {
		return "Nmx Filesystem Location Service";
	}

	@Override
	public void init() {
		// No heavyweight implementation required
	}

	@Override
	public void initAfterSystemStartupComplete() {
		// Nothing to do here
	}

	/**
	 * Checks the dir exists.
	 * May depend on the flag forceCreate to try to create the required
	 * dir.
	 *
	 * @param path        to the dir
	 * @param forceCreate whether to force the creation of the dir if it does not exist.
	 * @return the found or created dir
	 */
	protected File checkDirExistence(String path, boolean forceCreate)
			throws FileNotFoundException {
		return checkDirExistence(new File(path), forceCreate);
	}

	/**
	 * Checks the dir exists.  If it does not it may depend
	 * on the flag <code>forceCreate</code> to try to create the required
	 * directory.
	 *
	 * @param file        to the dir
	 * @param forceCreate whether to force the creation of the dir if it does not exist.
	 * @return the found or created dir.
	 * @throws java.io.FileNotFoundException if the directory does not exist
	 *                                       and <code>forceCreate</code> is false or if the directory cannot be created.
	 */
	protected File checkDirExistence(File file, boolean forceCreate)
			throws FileNotFoundException {
		if (!file.exists()) {
			if (forceCreate) {
				if (!file.mkdirs()) {
					throw new FileNotFoundException("Failed to create dir "
							+ file.getAbsolutePath());
				}
			} else {
				throw new FileNotFoundException(file.getAbsolutePath()
						+ " does not exist");
			}
		}
		// A regular file at the path is rejected even though exists() returned true.
		if (file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath()
					+ " is expected to be a directory but it is a file");
		}
		return file;
	}


	/**
	 * Provides a string which has been substituted if necessary with the
	 * correct user name and/or correct path to the user's
	 * roaming data directory.
	 *
	 * @param directoryPath to substitute any vairables with apprpriate values
	 * @return the directory name (which may have been substitued)
	 * @throws java.io.FileNotFoundException if the roaming data directory is required
	 *                                       but cannot be found.
	 */
	protected String substituteDirectoryPath(String directoryPath)
			throws FileNotFoundException {
		// Example: a template C:\Users\%USERNAME%\gusto with user.name op1 becomes
		// C:\Users\op1\gusto.
		final String userName = System.getProperty(USER_NAME);
		String path = directoryPath.replace(USER_NAME_VARIABLE, userName);
		// Only the first of %APPDATA%, %USERPROFILE% and %SystemDrive% found in the path is
		// expanded. A path holding two of them keeps the later one literally.
		if (m_environmentSettingsGetter.isWindows()) {
			try {
				if (path.contains(APPDATA_VARIABLE)) {
					path = replaceAppDataVariable(path);
				} else if (path.contains(USERPROFILE_VARIABLE)) {
					path = replaceVariable(path, m_environmentSettingsGetter.getUserProfile(),
							USERPROFILE_VARIABLE);
				} else if (path.contains(SYSTEM_DRIVE_VARIABLE)) {
					path = replaceVariable(path, m_environmentSettingsGetter.getSystemDrive(),
							SYSTEM_DRIVE_VARIABLE);
				}
			} catch (IllegalArgumentException e) {
				// An unresolvable variable becomes FileNotFoundException, which makes construction
				// fail.
				throw new FileNotFoundException(
						"Cannot resolve the application data directory: "
								+ e.getMessage());
			}
		} else {
			// Off Windows only $HOME is expanded, and Windows-style variables stay in the path
			// literally.
			path = path.replace(HOME_VARIABLE, System.getProperty(USER_HOME));
		}
		return path;
	}

	private String replaceAppDataVariable(String path) {
		// Off Windows this always throws, whatever the path contains.
		if (!m_environmentSettingsGetter.isWindows()) {
			throw new IllegalArgumentException(
					"Environment variable " + APPDATA_VARIABLE + " does not apply to non-Windows machines.");
		}
		final String env = m_environmentSettingsGetter.getAppData();
		if (env != null) {
			return path.replace(APPDATA_VARIABLE, env);
		}
		// We were unable to retrieve the APPDATA variable. As a back
		// up plan, try to get the data directory from the folder
		// where "All Users" profiles are stored.
		final String allUserProfilesDir = m_environmentSettingsGetter.getAllUsersProfile();
		if (allUserProfilesDir != null) {
			// Example: ALLUSERSPROFILE of C:\ProgramData gives C:\ProgramData\Application Data,
			// which is shared by every user.
			final String defltUserDir = allUserProfilesDir + "\\Application Data";
			path = path.replace(APPDATA_VARIABLE, defltUserDir);
			Log.verbose(this, 7,
					APPDATA + " is not defined for user " + getUserName()
							+ ".  Using \"ALLUSERSPROFILE\\Aplication Data\" data directory, " + path);
			return path;
		}
		throw new IllegalArgumentException("Cannot get environment variable " + APPDATA_VARIABLE);
	}

	private String replaceVariable(String path, String env, String variable) {
		// A null environment value fails rather than leaving the variable in the path.
		if (env != null) {
			return path.replace(variable, env);
		}
		throw new IllegalArgumentException("Cannot get environment variable " + variable);
	}


	private String getUserName() {
		// Used only for logging; it defaults to UnknownUser when user.name is unset.
		return System.getProperty(USER_NAME, "UnknownUser");
	}

}
