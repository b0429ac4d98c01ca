// A stand-in, written for this project, for the update checker abtupdatechecker, whose update
// server can't be had.
package abtupdatechecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the newest version from the first line of the file or URL that the system property
 * UpdateCheckUrl names. Without the property nothing is checked.
 */
public class AbtUpdateChecker {
	private static final int TIMEOUT_MILLISECONDS = 10000;

	public static void checkForUpdatesInTheBackground(AbstractUpdateHandler updateHandler) {
		String place = System.getProperty("UpdateCheckUrl");
		if (place == null) {
			return;
		}
		Thread thread = new Thread(() -> {
			try {
				String newestVersion = readFirstLine(place).trim();
				updateHandler.versionChecked(newestVersion,
						compareVersions(newestVersion, updateHandler.getVersion()) > 0);
			} catch (Exception e) {
				System.err.println("The update check failed: " + e);
			}
		}, "Update checker");
		thread.setDaemon(true);
		thread.start();
	}

	private static String readFirstLine(String place) throws IOException {
		InputStream inputStream;
		if (place.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			URLConnection connection = new URL(place).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(TIMEOUT_MILLISECONDS);
			inputStream = connection.getInputStream();
		} else {
			inputStream = Files.newInputStream(Paths.get(place));
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			String line = reader.readLine();
			if (line == null) {
				throw new IOException("\"" + place + "\" is empty");
			}
			return line;
		}
	}

	/**
	 * Compares numerically part by part, e.g. "1.0.10" is newer than "1.0.4"; a missing part
	 * counts as 0.
	 */
	static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int part1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
			int part2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
			if (part1 != part2) {
				return Integer.compare(part1, part2);
			}
		}
		return 0;
	}
}
