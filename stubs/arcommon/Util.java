// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import arcommon.ui.other.GUIUtil;

public class Util {

	public static boolean isWindowsOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isLinuxOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	/**
	 * Compares with the feature release, e.g. 17 for Java 17.
	 */
	public static boolean isJavaVersionAtLeast(float version) {
		return Runtime.version().feature() >= version;
	}

	/**
	 * Opens the file in the desktop's default program, with xdg-open where the Desktop API can't.
	 * When that fails the user is told in an error dialog.
	 */
	public static void openFile(String fileName) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(new File(fileName));
			} else {
				new ProcessBuilder("xdg-open", fileName).start();
			}
		} catch (IOException | IllegalArgumentException e) {
			GUIUtil.showErrorMessage("Can't open \"" + fileName + "\":\n" + e.getMessage());
		}
	}

	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
