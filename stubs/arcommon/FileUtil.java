// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import arcommon.ui.other.GUIUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * File helpers. Folder names end with File.separator. I/O errors become RuntimeExceptions.
 */
public class FileUtil {

	/**
	 * Writes a file through a temporary file beside it, so a failed write leaves the old file.
	 */
	public interface WriteUsingTempFileAction {
		void saveFile(String fileName, boolean exportBinary, String error) throws IOException;

		void writeContentOfFile(BufferedWriter bufferedWriter) throws IOException;

		boolean backupOldFile();
	}

	public static boolean exists(String fileName) {
		return new File(fileName).exists();
	}

	public static void copy(String fromFileName, String toFileName) {
		try {
			Files.copy(new File(fromFileName).toPath(), new File(toFileName).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("Can't copy \"" + fromFileName + "\" to \"" + toFileName + "\"", e);
		}
	}

	public static Properties loadPropertyFile(String fileName) {
		Properties properties = new Properties();
		try (InputStream inputStream = new FileInputStream(fileName)) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new RuntimeException("Can't read \"" + fileName + "\"", e);
		}
		return properties;
	}

	public static long lastModified(String fileName) {
		return new File(fileName).lastModified();
	}

	/**
	 * The path itself when it is an existing folder, else the nearest existing folder above it;
	 * null when there is none.
	 */
	public static String findExistingParent(String fileName) {
		File file = new File(fileName).getAbsoluteFile();
		while (file != null && !file.isDirectory()) {
			file = file.getParentFile();
		}
		return file == null ? null : calculateAbsolutePath(file.getPath());
	}

	/**
	 * Example: "/x/y/*.cpp" gives the absolute names of the .cpp files in /x/y, sorted, and also
	 * those in its sub folders when recursive. A missing folder gives an empty list.
	 */
	public static List<String> findAllFilesInDirectory(String folderAndPattern, boolean recursive) {
		File pattern = new File(folderAndPattern);
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.getName());
		List<String> fileNames = new ArrayList<String>();
		findFiles(pattern.getAbsoluteFile().getParentFile(), matcher, recursive, fileNames);
		return fileNames;
	}

	private static void findFiles(File folder, PathMatcher matcher, boolean recursive, List<String> fileNames) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					findFiles(file, matcher, true, fileNames);
				}
			} else if (matcher.matches(file.toPath().getFileName())) {
				fileNames.add(file.getAbsolutePath());
			}
		}
	}

	public static String calculateAbsolutePath(String path) {
		String absolutePath = new File(path).toPath().toAbsolutePath().normalize().toString();
		return absolutePath.endsWith(File.separator) ? absolutePath : absolutePath + File.separator;
	}

	/**
	 * The folder of a file, ending with a separator; "" when the name has no folder.
	 */
	public static String calculatePath(String fileName) {
		String parent = new File(fileName).getParent();
		if (parent == null) {
			return "";
		}
		return parent.endsWith(File.separator) ? parent : parent + File.separator;
	}

	public static String calculateAbsoluteFileName(String fileName) {
		return new File(fileName).toPath().toAbsolutePath().normalize().toString();
	}

	public static String calculateFileName(String fileName) {
		return new File(fileName).getName();
	}

	/**
	 * Returns null for an empty file.
	 */
	public static String readFirstLineInFile(String fileName) {
		try (BufferedReader reader = Files.newBufferedReader(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
			return reader.readLine();
		} catch (IOException e) {
			throw new RuntimeException("Can't read \"" + fileName + "\"", e);
		}
	}

	public static void writeFile(String fileName, String text) {
		try {
			Files.write(new File(fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("Can't write \"" + fileName + "\"", e);
		}
	}

	/**
	 * A file that can't be deleted (or is missing) is an error only when mustExist is true.
	 */
	public static void delete(String fileName, boolean mustExist) {
		if (!new File(fileName).delete() && mustExist) {
			throw new RuntimeException("Can't delete \"" + fileName + "\"");
		}
	}

	public static void mkdirs(String path) {
		new File(path).mkdirs();
	}

	public static void rename(String fromFileName, String toFileName) {
		if (!new File(fromFileName).renameTo(new File(toFileName))) {
			throw new RuntimeException("Can't rename \"" + fromFileName + "\" to \"" + toFileName + "\"");
		}
	}

	/**
	 * Returns true when the file is missing or the user agrees to overwrite it.
	 */
	public static boolean checkForExistsAndWarm(String fileName) {
		if (!exists(fileName)) {
			return true;
		}
		return JOptionPane.showConfirmDialog(GUIUtil.getFocusedWindow(),
				"The file \"" + fileName + "\" already exists. Overwrite it?", "File exists",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Lets the action save to "name.tmp" beside the file, then replaces the file with it. No caller
	 * asks for a backup of the old file.
	 */
	public static void writeUsingTempFile(String fileName, WriteUsingTempFileAction action) {
		File file = new File(fileName).getAbsoluteFile();
		File tempFile = new File(file.getPath() + ".tmp");
		String error = "Can't save \"" + fileName + "\"";
		try {
			action.saveFile(tempFile.getPath(), false, error);
			Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			tempFile.delete();
			throw new RuntimeException(error, e);
		}
	}
}
