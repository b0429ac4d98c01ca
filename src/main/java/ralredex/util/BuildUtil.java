/*
 * Builds the native side of an emulator project and starts a separate JVM that runs it. The flow
 * runs in four steps. First javac writes a JNI header. Then g++ compiles the stub sources, the JNI
 * C++ source and the project sources into object files in a scratch directory. Then gcc links
 * those objects into one shared library. Finally a child java process is given that library's
 * directory as its native library path. Each step skips work when its inputs look unchanged, and
 * every step appends its progress to a caller-supplied log.
 */
package ralredex.util;

import arcommon.ApplicationUtil;
import arcommon.FileUtil;
import arcommon.ReflectionUtil;
import arcommon.Util;

import ralredex.RalreDexConstants;
import ralredex.data.RalreDexProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuildUtil {
	
	private static final String HEADER_INCLUDE_PATH_PROPERTY_NAME = "headerIncludePath";
	private static final String POSITION_INDEPENDENT_CODE_BINARY_FILTER = "*.o";
	
	private static final String RELATIVE_JNI_PATH = "jni" + File.separator;
	public static final String FULL_JNI_PATH = FileUtil.calculateAbsolutePath(ApplicationUtil.USER_DATA_PATH + RELATIVE_JNI_PATH);
	private static final String SHARED_LIBRARY_FILE_NAME_LINUX = "libralredex.so";
	private static final String SHARED_LIBRARY_FILE_NAME_WINDOWS = "ralredex.dll";
	/**
	 * Chosen once at class load from the running OS, so the same path serves as the link output,
	 * the freshness target for compiling and the file that clean deletes.
	 */
	private static final String SHARED_LIBRARY_FILE_NAME = FULL_JNI_PATH + (Util.isLinuxOS() ? SHARED_LIBRARY_FILE_NAME_LINUX : SHARED_LIBRARY_FILE_NAME_WINDOWS);
	private static final String LAST_BUILD_PROJECT_FILE_NAME = ApplicationUtil.USER_DATA_PATH + "Last build project file name.txt";
	private static final String POSITION_INDEPENDENT_CODE_BINARY_PATH = ApplicationUtil.USER_DATA_PATH + "jni_temp" + File.separator;
	private static final String ARDUINO_STUB_PATH = FileUtil.calculateAbsolutePath("Arduino stub" + File.separator);
	private static final String JNI_CPP_CLASS_SOURCE_FILE = FileUtil.calculateAbsoluteFileName("jni/ralredex_RalreDexJNI.cpp");
	private static final String RUNNER_ECLIPSE_CLASS_PATH = "bin:/home/developer/Mit/Java/AR Common/AR Common/bin/";
	
	public enum GenerateResult {
		FAILED, NO_NEED_TO_REGENERATE, GENERATE_COMPLETE
	}
	
	/**
	 * Returns true only when the configuration was reloaded because its file changed; the header
	 * include paths are read after that reload, so the listed values match what compile will use.
	 */
	public static boolean printConfiguration(StringBuilder log) {
		boolean reloaded = false;
		if (RalreDexConfiguration.load().reloadIfChanged()) {
			RalreDexUtil.addToLog(log, "Configuration has been reloaded, because the configuration file was changed.");
			RalreDexUtil.addToLog(log, "");
			reloaded = true;
		}
		RalreDexUtil.addToLog(log, "--- Configuration ---");
		RalreDexUtil.addToLog(log, "POSITION_INDEPENDENT_CODE_BINARY_FILTER: " + POSITION_INDEPENDENT_CODE_BINARY_FILTER);
		RalreDexUtil.addToLog(log, "RELATIVE_JNI_PATH: " + RELATIVE_JNI_PATH);
		RalreDexUtil.addToLog(log, "FULL_JNI_PATH: " + FULL_JNI_PATH);
		RalreDexUtil.addToLog(log, "SHARED_LIBRARY_FILE_NAME_LINUX: " + SHARED_LIBRARY_FILE_NAME_LINUX);
		RalreDexUtil.addToLog(log, "SHARED_LIBRARY_FILE_NAME_WINDOWS: " + SHARED_LIBRARY_FILE_NAME_WINDOWS);
		RalreDexUtil.addToLog(log, "SHARED_LIBRARY_FILE_NAME: " + SHARED_LIBRARY_FILE_NAME);
		RalreDexUtil.addToLog(log, "LAST_BUILD_PROJECT_FILE_NAME: " + LAST_BUILD_PROJECT_FILE_NAME);
		RalreDexUtil.addToLog(log, "POSITION_INDEPENDENT_CODE_BINARY_PATH: " + POSITION_INDEPENDENT_CODE_BINARY_PATH);
		RalreDexUtil.addToLog(log, "ARDUINO_STUB_PATH: " + ARDUINO_STUB_PATH);
		RalreDexUtil.addToLog(log, "JNI_CPP_CLASS_SOURCE_FILE: " + JNI_CPP_CLASS_SOURCE_FILE);
		RalreDexUtil.addToLog(log, "RUNNER_ECLIPSE_CLASS_PATH: " + RUNNER_ECLIPSE_CLASS_PATH);
		for (String headerIncludePath : RalreDexConfiguration.load().getPropertyList(HEADER_INCLUDE_PATH_PROPERTY_NAME))
			RalreDexUtil.addToLog(log, "HEADER_INCLUDE_PATH: " + headerIncludePath);
		RalreDexUtil.addToLog(log, "");
		return reloaded;
	}
	
	/**
	 * Returns true without running javac when the header is judged current; otherwise it returns
	 * the outcome of the javac run.
	 */
	public static boolean createHeaderFile(boolean forceGenerate, StringBuilder log) {
		RalreDexUtil.addToLog(log, "--- Create header file ---");
		
		String[] sourceFileNames = {
			"src/main/java/ralredex/RalreDexJNI.java",
			"src/main/java/ralredex/RalreDexConstants.java"
		};
		String outputDirectoryName = FULL_JNI_PATH;
		
		if (!forceGenerate) {
			RalreDexUtil.addToLog(log, "Checking if the file header need to be generated");
			if (!RalreDexUtil.isGenerationRequired(sourceFileNames, outputDirectoryName + File.separator + "ralredex_RalreDexJNI.h", log)) return true;
		}
		
		String command = "javac";
		// With -h, javac writes the native header into the JNI directory, and its class files go
		// to bin.
		String[] commandArguments = {"-h", outputDirectoryName, "-d", "bin"};
		commandArguments = RalreDexUtil.appendArrayToArray(commandArguments, sourceFileNames);
		return RalreDexUtil.executeAndLogCommand(command, commandArguments, log);
	}
	
	public static String readLastBuildProjectFileName() {
		if (!FileUtil.exists(LAST_BUILD_PROJECT_FILE_NAME)) return null;
		return FileUtil.readFirstLineInFile(LAST_BUILD_PROJECT_FILE_NAME);
	}
	
	/**
	 * A missing or different recorded project name forces a full rebuild, so switching projects
	 * never links object files left from another project.
	 */
	public static boolean createLibrary(boolean forceRebuild, StringBuilder log) {
		// Check if project has changed
		String oldLastBuildProjectFileName = readLastBuildProjectFileName();
		boolean projectHasChanged = false;
		if (oldLastBuildProjectFileName == null || !oldLastBuildProjectFileName.equals(RalreDexProject.projectFileName)) {
			forceRebuild = true;
			projectHasChanged = true;
		}
		
		GenerateResult generateResult = compile(RalreDexProject.ralreDexProject.getSourceFiles(), forceRebuild, log);
		// Linking is forced whenever compiling actually ran, because the old library no longer
		// matches the new objects; it is also reached when compiling was skipped, and then it may
		// itself be skipped.
		if (generateResult != GenerateResult.FAILED)
			generateResult = createSharedLibrary(generateResult == GenerateResult.GENERATE_COMPLETE, log);
		// The project name is written only after a build that did not fail, so a failed first
		// build of a project is treated as a project change again next time.
		if (generateResult != GenerateResult.FAILED) {
			// Create file with last build project file name
			if (projectHasChanged)
				FileUtil.writeFile(LAST_BUILD_PROJECT_FILE_NAME, RalreDexProject.projectFileName);
		} else clean(log);
		
		return generateResult != GenerateResult.FAILED;
	}
	
	/**
	 * Set by findSourceFiles and read by compile. It holds stub sources, then the JNI C++ source,
	 * then the project sources, in that order.
	 */
	private static List<String> sourceFilesToCompile;
	
	private static GenerateResult compile(List<String> projectSourceFiles, boolean forceRecompile, StringBuilder log) {
		RalreDexUtil.addToLog(log, "--- Compile source files ---");
		
		// A list from an earlier call may be stale, because the project's sources can change
		// between builds, so it is found anew before the check below uses it.
		findSourceFiles(projectSourceFiles, true, log);
		
		List<String> positionIndependentCodeBinaryFiles = findObjectFiles(POSITION_INDEPENDENT_CODE_BINARY_PATH, log);
		
		// Check if recompiling is necessary
		if (!forceRecompile && positionIndependentCodeBinaryFiles.size() > 0) {
			RalreDexUtil.addToLog(log, "Checking if the source files need to be compiled");
			if (!RalreDexUtil.isGenerationRequired(sourceFilesToCompile, SHARED_LIBRARY_FILE_NAME, log)) return GenerateResult.NO_NEED_TO_REGENERATE;
		}
		
		// Make sure that there is not two file with the same file name (because that will cause the build to fail)
		clean(log);
		Set<String> nameSet = new HashSet<String>();
		for (String sourceFileName : sourceFilesToCompile) {
			String name = FileUtil.calculateFileName(sourceFileName);
			// All objects go to one working directory, named after the source's base name, so two
			// sources with the same name would overwrite each other's object. For example,
			// a/util.cpp and b/util.cpp would both produce util.o.
			if (nameSet.contains(name)) throw new RuntimeException("Two file with the name \"" + name + "\" => build will fail\n" + sourceFilesToCompile);
			nameSet.add(name);
		}
		
		// Build command and arguments
		String command = "g++";
		// -fpic makes the objects usable in a shared library, and -Werror turns every warning into
		// a failed compile.
		String[] commandArguments = new String[] {"-I" + ARDUINO_STUB_PATH, "-c", "-D", "ARDUINO_EMULATOR_BUILD=1", "-Wall", "-g3", "-Werror", "-fpic", "-fvisibility=hidden"};	// -D defines a preprocessor definition
		// Each configured include path becomes its own -I argument.
		commandArguments = RalreDexUtil.appendListToArray(commandArguments, RalreDexConfiguration.load().getPropertyList(HEADER_INCLUDE_PATH_PROPERTY_NAME), "-I");
		// Must come before the source list, because -x c++ applies to the input files that follow
		// it and makes each one compile as C++ whatever its extension.
		commandArguments = RalreDexUtil.appendArrayToArray(commandArguments, new String[] {"-x", "c++"});	// -x language (c++, assembler-with-cpp, ...)
		commandArguments = RalreDexUtil.appendListToArray(commandArguments, sourceFilesToCompile);
		
		// Running in the object directory makes g++ -c place every object file there, which is
		// where findObjectFiles and the linker look.
		return RalreDexUtil.executeAndLogCommand(command, POSITION_INDEPENDENT_CODE_BINARY_PATH, commandArguments, log);
	}
	
	private static GenerateResult createSharedLibrary(boolean forceLink, StringBuilder log) {
		RalreDexUtil.addToLog(log, "--- Create shared library ---");
		
		List<String> objectFilesToCompileIntoLibrary = findObjectFiles(POSITION_INDEPENDENT_CODE_BINARY_PATH, log);
		// Reaching here without objects means a compile reported success but produced nothing to
		// link, so this throws rather than linking an empty library.
		if (objectFilesToCompileIntoLibrary.size() == 0) throw new RuntimeException("objectFilesToCompileIntoLibrary.size() == 0");
		
		// Check if shared library need to be created
		if (!forceLink) {
			RalreDexUtil.addToLog(log, "Checking if the library file need to generated");
			if (!RalreDexUtil.isGenerationRequired(objectFilesToCompileIntoLibrary, SHARED_LIBRARY_FILE_NAME, log)) return GenerateResult.NO_NEED_TO_REGENERATE;
		}
		
		String command = "gcc";
		String[] commandArguments = new String[] {"-shared", "-o", SHARED_LIBRARY_FILE_NAME};
		commandArguments = RalreDexUtil.appendListToArray(commandArguments, objectFilesToCompileIntoLibrary);
		
		return RalreDexUtil.executeAndLogCommand(command, POSITION_INDEPENDENT_CODE_BINARY_PATH, commandArguments, log);
	}
	
	/**
	 * When forceFind is false, a list already built is reused. The project sources come from the
	 * caller, while the stub sources are searched recursively under the stub directory.
	 */
	private static void findSourceFiles(List<String> projectSourceFiles, boolean forceFind, StringBuilder log) {
		if (sourceFilesToCompile != null && !forceFind) return;
		
		RalreDexUtil.addToLog(log, "Finding files in \"" + ARDUINO_STUB_PATH + "\"...");
		List<String> arduinoStubSourceFiles = FileUtil.findAllFilesInDirectory(ARDUINO_STUB_PATH + RalreDexConstants.SOURCE_FILE_FILTER, true);
		sourceFilesToCompile = new ArrayList<String>();
		sourceFilesToCompile.addAll(arduinoStubSourceFiles);
		sourceFilesToCompile.add(JNI_CPP_CLASS_SOURCE_FILE);
		sourceFilesToCompile.addAll(projectSourceFiles);
	}
	
	private static List<String> findObjectFiles(String path, StringBuilder log) {
		RalreDexUtil.addToLog(log, "Finding files in \"" + path + "\"...");
		// The search is not recursive, so only objects directly in the scratch directory count.
		return FileUtil.findAllFilesInDirectory(path + POSITION_INDEPENDENT_CODE_BINARY_FILTER, false);
	}
	
	/**
	 * Besides deleting objects and the library, this recreates the scratch and JNI directories,
	 * since g++ runs in the former and gcc writes the library into the latter.
	 */
	private static void clean(StringBuilder log) {
		List<String> positionIndependentCodeBinaryFiles = findObjectFiles(POSITION_INDEPENDENT_CODE_BINARY_PATH, log);
		RalreDexUtil.addToLog(log, "Deleting files in output directory \"" + POSITION_INDEPENDENT_CODE_BINARY_PATH + "\"...");
		for (String fileName : positionIndependentCodeBinaryFiles) {
			FileUtil.delete(fileName, false);
		}
		
		FileUtil.mkdirs(POSITION_INDEPENDENT_CODE_BINARY_PATH);
		FileUtil.mkdirs(FULL_JNI_PATH);
		FileUtil.delete(SHARED_LIBRARY_FILE_NAME, false);
	}
	
	public static boolean launch(StringBuilder log) {
		String classPath;
		Class<?> applicationClass = BuildUtil.class;
		// From a jar, the class path is that jar plus the common library jar expected in the same
		// directory, joined with the platform's separator (";" on Windows, ":" otherwise). Outside
		// a jar, a fixed class path is used.
		if (ReflectionUtil.loadedFromJarFile(applicationClass)) {
			String applicationJarFileName = ReflectionUtil.calculateJarFileName(applicationClass);
			if (Util.isWindowsOS()) classPath = applicationJarFileName + ";";
			else classPath = applicationJarFileName + ":";
			String commonJarFileName = FileUtil.calculatePath(applicationJarFileName) + "ar-common-" + "1.1.8" + ".jar";
			classPath += commonJarFileName;
		} else classPath = RUNNER_ECLIPSE_CLASS_PATH;
		
		RalreDexUtil.addToLog(log, "--- Launch Arduino Emulator Runner ---");
		String command;
		String[] commandArguments;
		command = "java";
		// The library path lets the runner load the shared library built above, and the project
		// file name and user data path are passed on as system properties.
		commandArguments = new String[] {
			"-Djava.library.path=" + FULL_JNI_PATH,
			"-D" + RalreDexConstants.ARDUINO_EMULATOR_PROJECT_FILE_NAME_SYSTEM_PROPERTY_NAME + "=" + RalreDexProject.projectFileName,
			"-DUserDataPath=" + ApplicationUtil.USER_DATA_PATH,
			"-cp", classPath,
			"ralredex.runner.gui.RalreDexRunnerMain"
		};
		if (Util.isJavaVersionAtLeast(16.0F)) {
			// Open internal packages to the runner on Java 16 and later
			List<String> newCommandArguments = new ArrayList<String>(Arrays.asList(commandArguments));
			// Inserted at the front because JVM options must come before the main class name;
			// anything after it would be passed to the runner as program arguments.
			newCommandArguments.addAll(0, Arrays.asList(new String[] {
				"--add-opens", "java.desktop/sun.awt.X11=ALL-UNNAMED",
				"--add-opens", "java.base/java.util=ALL-UNNAMED"
			}));
			commandArguments = newCommandArguments.toArray(new String[newCommandArguments.size()]);
		}
		return RalreDexUtil.executeAndLogCommand(command, commandArguments, log);
	}
	
}
