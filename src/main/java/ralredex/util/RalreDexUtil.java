/*
 * Helpers for build steps: a timestamp check that decides whether an output file must be
 * regenerated, running external commands with their output captured, and joining argument arrays.
 * Every message goes through addToLog, which appends to a shared StringBuilder or prints to
 * standard output when the log is null. Each command run also stores its exit code in the static
 * lastExitCode.
 */
package ralredex.util;

import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.ProcessUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Arduino emulator support functions.
 */
public class RalreDexUtil {

	/* If we must generate to file depends on some timestamps. */
	public static boolean isGenerationRequired(List<String> sourceFiles, String outputFile, StringBuilder log) {
		// The list is copied into an array so that both overloads share a single implementation.
		String[] sourceFilesArray = new String[sourceFiles.size()];
		for (int i = 0; i < sourceFiles.size(); i++) {
			sourceFilesArray[i] = sourceFiles.get(i);
		}
		return isGenerationRequired(sourceFilesArray, outputFile, log);
	}

	/* If we must generate to file depends on some timestamps. */
	public static boolean isGenerationRequired(String[] sourceFiles, String outputFile, StringBuilder log) {

		// A missing output file means regeneration, before any source is looked at.
		if (!FileUtil.exists(outputFile)) {
			addToLog(log, "Output file \"" + outputFile + "\" is missing => generate");
			return true;
		}
		long outputTime = FileUtil.lastModified(outputFile);

		// The first missing or newer source decides the result. A source with the same timestamp
		// as the output counts as up to date, and an empty source list with an existing output
		// returns false.
		for (int i = 0; i < sourceFiles.length; i++) {
			String curSourceFile = sourceFiles[i];

			if (!FileUtil.exists(curSourceFile)) {
				addToLog(log, "Source file \"" + curSourceFile + "\" is missing => generate");
				return true;
			}
			long sourceFileTime = FileUtil.lastModified(curSourceFile);

			if (sourceFileTime > outputTime) {
				addToLog(log, "Source file \"" + curSourceFile + "\" is newer that output file:");
				addToLog(log, "   Source: " + DateUtil.dateToDateAndTimeString(new Date(sourceFileTime)) + " \""
						+ curSourceFile + "\"");
				addToLog(log, "   Output: " + DateUtil.dateToDateAndTimeString(new Date(outputTime)) + " \""
						+ outputFile + "\"");
				addToLog(log, "   => generate");
				return true;
			}
		}

		addToLog(log, "No need to generate");
		addToLog(log, "");

		return false;
	}

	public static boolean executeAndLogCommand(String command, String[] parameter, StringBuilder log) {

		// This overload runs with no working directory and reports success only for
		// GENERATE_COMPLETE.
		BuildUtil.GenerateResult res = executeAndLogCommand(command, null, parameter, log);

		return res == BuildUtil.GenerateResult.GENERATE_COMPLETE;
	}

	public static BuildUtil.GenerateResult executeAndLogCommand(String command, String workingDirectory, String[] parameter,
			StringBuilder log) {
		File wd = null;
		if (workingDirectory != null) {
			wd = new File(workingDirectory);
		}
		logCommand(command, wd, parameter, log);
		int exitCode;

		ProcessUtil.ProcessOutput processOutput = new ProcessUtil.ProcessOutput() {
			@Override
			public void output(String text, boolean stdout) {
				// Output is appended exactly as it arrives, with no newline added, and the stdout
				// flag is not used, so both streams end up interleaved in the same log.
				addToLog(log, text, false);
			}
		};

		if (wd != null) {
			exitCode = ProcessUtil.executeCommandStdInput(command, processOutput, wd, parameter);
		} else {
			exitCode = ProcessUtil.executeCommandStdInput(command, processOutput, parameter);
		}
		addToLog(log, "exitCode: " + exitCode);

		// This static value is overwritten by every call, so it only reflects the most recent
		// command.
		lastExitCode = exitCode;

		addToLog(log, "");

		// Any nonzero exit code, including a negative one, counts as FAILED.
		if (exitCode != 0) {
			return BuildUtil.GenerateResult.FAILED;
		}

		return BuildUtil.GenerateResult.GENERATE_COMPLETE;
	}

	public static void logCommand(String command, File workingDirectory, String[] args, StringBuilder log) {
		if (workingDirectory != null) {
			addToLog(log, "Executing command in directory " + workingDirectory);
		} else {
			addToLog(log, "Executing command");
		}
		// Arguments are joined with single spaces and no quoting. For example, command gcc with
		// arguments -c and a.c logs "  gcc -c a.c".
		String parameters = "  " + command;
		for (String curParameter : args) {
			parameters += " " + curParameter;
		}
		addToLog(log, parameters);
	}

	public static void addToLog(StringBuilder log, String text) {
		addToLog(log, text, true);
	}

	/**
	 * A null log prints to standard output instead. Appends lock the log, so that another thread can
	 * copy it under the same lock.
	 */
	public static void addToLog(StringBuilder log, String text, boolean newLine) {
		if (log != null) {
			synchronized (log) {
				log.append(text);
				if (newLine) {
					log.append("\n");
				}
			}
		} else {
			System.out.print(text);
			if (newLine) {
				System.out.println();
			}
		}
	}

	/**
	 * Holds the exit code of the last command run by executeAndLogCommand.
	 */
	public static int lastExitCode;

	public static String[] appendArrayToArray(String[] arrayBase, String[] toAppend) {
		return appendListToArray(arrayBase, Arrays.asList(toAppend));
	}

	public static String[] appendListToArray(String[] arrayBase, List<String> toAppend) {
		return appendListToArray(arrayBase, toAppend, null);
	}

	public static String[] appendListToArray(String[] arrayBase, List<String> toAppend, String insertBeforeEachItem) {
		String[] ret = new String[arrayBase.length + toAppend.size()];
		for (int i = 0; i < arrayBase.length; i++) {
			ret[i] = arrayBase[i];
		}
		for (int i = 0; i < toAppend.size(); i++) {
			// The prefix is put before each appended item but never before the base items. For
			// example, base {a}, items [x, y] and prefix -I give {a, -Ix, -Iy}, while a null
			// prefix adds nothing.
			String itemToAppend = (insertBeforeEachItem != null ? insertBeforeEachItem : "") + toAppend.get(i);
			ret[arrayBase.length + i] = itemToAppend;
		}
		return ret;
	}

}
