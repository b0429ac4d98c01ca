/*
 * Keeps an in-memory copy of a per-OS property file held in the user data directory, and exposes
 * single and indexed list lookups on it. On first construction, a file of the same name is copied
 * into that directory if none exists there, and then it is loaded. load() hands out one shared
 * instance, and reloadIfChanged re-reads the file whenever its modification time differs from the
 * one recorded at the last load.
 */
package ralredex.util;

import arcommon.ApplicationUtil;
import arcommon.FileUtil;
import arcommon.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Support to load the Arduino emulator configuration file into RAM.
 */
public class RalreDexConfiguration {
	/**
	 * The file name ends in Windows.txt on Windows and in Linux.txt on every other OS.
	 */
	private static final String PROPERTY_FILE_NAME = "Arduino Emulator configuration-"
			+ (Util.isWindowsOS() ? "Windows.txt" : "Linux.txt");
	private static final String DATA_PROPERTY_FILE_NAME = ApplicationUtil.USER_DATA_PATH
			+ PROPERTY_FILE_NAME;
	private static final String SOURCE_PROPERTY_FILE_NAME = PROPERTY_FILE_NAME;

	private static RalreDexConfiguration ralreDexConfiguration;
	private Properties properties;
	private long lastModified;

	public static RalreDexConfiguration load() {
		if (ralreDexConfiguration == null) {
			ralreDexConfiguration = new RalreDexConfiguration();
		}

		return ralreDexConfiguration;
	}

	public RalreDexConfiguration() {
		// Start by making sure we have the data property file
		if (!FileUtil.exists(DATA_PROPERTY_FILE_NAME)) {
			FileUtil.copy(SOURCE_PROPERTY_FILE_NAME, DATA_PROPERTY_FILE_NAME);
		}

		doLoad();
	}

	private void doLoad() {
		properties = FileUtil.loadPropertyFile(DATA_PROPERTY_FILE_NAME);
		lastModified = FileUtil.lastModified(DATA_PROPERTY_FILE_NAME);
	}

	public boolean reloadIfChanged() {
		long newLastModified = FileUtil.lastModified(DATA_PROPERTY_FILE_NAME);
		// Any difference in timestamp, whether newer or older, triggers a reload.
		if (lastModified == newLastModified) {
			return false;
		}
		doLoad();

		return true;
	}

	public String getProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}

	public List<String> getPropertyList(String propertyName) {
		List<String> propertyList = new ArrayList<String>();
		// Reads name.0, name.1 and so on up to the first missing index. With keys x.0, x.1 and
		// x.3, the result holds only two values.
		for (int i = 0; true; i++) {
			String indexedPropertyName = propertyName + "." + i;
			String property = properties.getProperty(indexedPropertyName);
			if (property == null) {
				break;
			}
			propertyList.add(property);
		}

		return propertyList;
	}

}
