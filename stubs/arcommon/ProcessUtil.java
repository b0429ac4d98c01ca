// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an external command and hands its output over as it arrives.
 */
public class ProcessUtil {

	/**
	 * Receives the text of standard output (stdout true) and standard error, a line at a time
	 * including its line end. Calls are never made at the same time.
	 */
	public interface ProcessOutput {
		void output(String text, boolean stdout);
	}

	public static int executeCommandStdInput(String command, ProcessOutput processOutput, String[] parameters) {
		return executeCommandStdInput(command, processOutput, null, parameters);
	}

	/**
	 * Runs the command with each parameter as a separate argument, in the working directory when
	 * it is not null, and returns its exit code once all its output is handed over. A command that
	 * can't be started gives -1, with the reason handed over as error text.
	 */
	public static int executeCommandStdInput(String command, ProcessOutput processOutput, File workingDirectory,
			String[] parameters) {
		List<String> commandLine = new ArrayList<String>();
		commandLine.add(command);
		commandLine.addAll(Arrays.asList(parameters));

		Process process;
		try {
			process = new ProcessBuilder(commandLine).directory(workingDirectory).start();
			process.getOutputStream().close();
		} catch (IOException e) {
			deliver(processOutput, e.getMessage() + "\n", false);
			return -1;
		}

		Thread stdoutReader = startReader(process.getInputStream(), processOutput, true);
		Thread stderrReader = startReader(process.getErrorStream(), processOutput, false);
		try {
			int exitCode = process.waitFor();
			stdoutReader.join();
			stderrReader.join();
			return exitCode;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while waiting for \"" + command + "\"", e);
		}
	}

	private static Thread startReader(InputStream inputStream, ProcessOutput processOutput, boolean stdout) {
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				StringBuilder line = new StringBuilder();
				int c;
				while ((c = reader.read()) != -1) {
					line.append((char) c);
					if (c == '\n') {
						deliver(processOutput, line.toString(), stdout);
						line.setLength(0);
					}
				}
				if (line.length() > 0) {
					deliver(processOutput, line.toString(), stdout);
				}
			} catch (IOException e) {
				deliver(processOutput, e.getMessage() + "\n", false);
			}
		}, stdout ? "stdout reader" : "stderr reader");
		thread.start();
		return thread;
	}

	private static void deliver(ProcessOutput processOutput, String text, boolean stdout) {
		synchronized (processOutput) {
			processOutput.output(text, stdout);
		}
	}
}
