// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

public class ReflectionUtil {

	public static boolean loadedFromJarFile(Class<?> clazz) {
		File location = codeLocation(clazz);
		return location != null && location.isFile();
	}

	/**
	 * The absolute file name of the jar the class was loaded from.
	 */
	public static String calculateJarFileName(Class<?> clazz) {
		if (!loadedFromJarFile(clazz)) {
			throw new RuntimeException(clazz.getName() + " was not loaded from a jar file");
		}
		return codeLocation(clazz).getAbsolutePath();
	}

	private static File codeLocation(Class<?> clazz) {
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		if (codeSource == null || codeSource.getLocation() == null) {
			return null;
		}
		try {
			return new File(codeSource.getLocation().toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}
}
