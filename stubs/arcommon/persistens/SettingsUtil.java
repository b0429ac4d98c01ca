// A small replacement, written for this project, of the outside library arcommon.
package arcommon.persistens;

import arcommon.ApplicationUtil;
import arcommon.FileUtil;
import arcommon.xml.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Keeps the current settings of the application, stored as XML in
 * USER_DATA_PATH + simple class name + ".xml".
 */
public class SettingsUtil {
	private static Class<?> settingsClass;
	private static AbstractSettingWithFrameDialogAndTableSettings settings;

	/**
	 * Called by ApplicationUtil.initGuiApplication.
	 */
	public static void setSettingsClass(Class<?> clazz) {
		settingsClass = clazz;
	}

	/**
	 * Returns the current settings, read from the file (or created new when there is none) at the
	 * first call.
	 */
	public static AbstractSettingWithFrameDialogAndTableSettings load() {
		if (settings == null) {
			String fileName = settingsFileName();
			try {
				settings = (AbstractSettingWithFrameDialogAndTableSettings) (FileUtil.exists(fileName)
						? XmlUtil.xmlFileToObject(fileName)
						: settingsClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Can't create " + settingsClass.getName(), e);
			}
		}
		return settings;
	}

	/**
	 * Writes the current settings, if any are loaded. The settings classes keep their own changed
	 * flag and call this only when it is set.
	 */
	public static void saveUsingTempFileIfChanged() {
		if (settings == null) {
			return;
		}
		FileUtil.writeUsingTempFile(settingsFileName(), new FileUtil.WriteUsingTempFileAction() {
			public void saveFile(String fileName, boolean exportBinary, String error) throws IOException {
				XmlUtil.objectToXmlFile(fileName, settings);
			}

			public void writeContentOfFile(BufferedWriter bufferedWriter) throws IOException {
				throw new UnsupportedOperationException();
			}

			public boolean backupOldFile() {
				return false;
			}
		});
	}

	private static String settingsFileName() {
		return ApplicationUtil.USER_DATA_PATH + settingsClass.getSimpleName() + ".xml";
	}
}
