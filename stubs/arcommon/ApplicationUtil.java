// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import arcommon.persistens.SettingsUtil;

import java.io.File;

import javax.swing.UIManager;

/**
 * Application wide paths and start up of a Swing application.
 */
public class ApplicationUtil {
	public static final String USER_HOME = endWithSeparator(System.getProperty("user.home"));

	/**
	 * The data folder shared by the launcher and the runner; the system property UserDataPath
	 * overrides it. Set before any main runs, because static fields of the programs read it.
	 */
	public static final String USER_DATA_PATH;

	public static final boolean DEVELOPMENT_MODE = Boolean.getBoolean("DevelopmentMode");

	static {
		USER_DATA_PATH = endWithSeparator(
				System.getProperty("UserDataPath", USER_HOME + ".arcommon" + File.separator));
		new File(USER_DATA_PATH).mkdirs();
	}

	/**
	 * The name, version and build are not used; the settings class is the one SettingsUtil loads.
	 */
	public static void initGuiApplication(String name, String version, int build, Class<?> settingsClass) {
		SettingsUtil.setSettingsClass(settingsClass);

		// Plain instead of bold fonts where the system look and feel is Metal.
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// The default look and feel stays.
		}

		new File(USER_DATA_PATH).mkdirs();
	}

	public static boolean isApplicationInstalled() {
		return ReflectionUtil.loadedFromJarFile(ApplicationUtil.class);
	}

	private static String endWithSeparator(String path) {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
