/*
 * Builds sketches written under target/buildtest into the JNI library and checks the build log,
 * the library file and the errors. Each test swaps in a new static project through project(), then
 * calls BuildUtil, which appends its commands and exit codes to a StringBuilder that the asserts
 * search. The build tests share the one library file on disk. The last two tests check
 * RalreDexUtil.isGenerationRequired on file times and reload the configuration file, restoring its
 * bytes and time afterwards.
 */
package ralredex.util;

import static org.junit.jupiter.api.Assertions.*;

import arcommon.ApplicationUtil;

import ralredex.data.RalreDexProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BuildUtilTest
{
	/**
	 * Absolute, so the paths returned by write match the source paths at the end of the logged g++
	 * line.
	 */
	private static final File DIR = new File("target/buildtest").getAbsoluteFile();
	private static final File LIBRARY = new File(BuildUtil.FULL_JNI_PATH, "libralredex.so");

	private static String write(String name, String text) throws IOException
	{
		File file = new File(DIR, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	private static void project(String... sources)
	{
		// The static file name and project are both replaced, so no state from an earlier test
		// carries over.
		RalreDexProject.projectFileName = new File(DIR, "p.xml").getPath();
		RalreDexProject.ralreDexProject = new RalreDexProject();
		for (String source : sources)
		{
			RalreDexProject.ralreDexProject.addSourceFile(source);
		}
	}

	@Test
	void buildPrintsTheConfigurationAndLinksStubBridgeAndSketch() throws IOException
	{
		String sketch = write("good/Blink.cpp", "#include <Arduino.h>\nvoid setup() {}\nvoid loop() {}\n");
		project(sketch);
		StringBuilder log = new StringBuilder();
		BuildUtil.printConfiguration(log);
		assertTrue(log.toString().contains("HEADER_INCLUDE_PATH: /"), log.toString());

		assertTrue(BuildUtil.createLibrary(true, log), log.toString());
		String text = log.toString();
		String compile = text.lines().filter(l -> l.startsWith("  g++ ")).findFirst().orElseThrow();
		assertTrue(compile.contains("Arduino stub/Arduino.cpp") && compile.contains("jni/ralredex_RalreDexJNI.cpp")
				&& compile.endsWith(" " + sketch), compile);
		assertTrue(text.contains("  gcc -shared -o " + LIBRARY.getPath()), text);
		// Split with limit -1 keeps trailing pieces, so two "exitCode: 0" lines (compile and link)
		// give 3 pieces, and 3 - 1 = 2.
		assertEquals(2, text.split("exitCode: 0\n", -1).length - 1, text);
		assertTrue(LIBRARY.exists());
	}

	@Test
	void aSecondBuildCompilesASourceAddedSinceTheFirst() throws IOException
	{
		String sketch = write("added/Sketch.cpp", "#include <Arduino.h>\nvoid setup() {}\nvoid loop() {}\n");
		project(sketch);
		assertTrue(BuildUtil.createLibrary(true, new StringBuilder()));
		String added = write("added/Added.cpp", "int added;\n");
		// Puts the new source 2 seconds after the library, so it is newer than the build it must
		// be added to.
		new File(added).setLastModified(LIBRARY.lastModified() + 2000);
		project(sketch, added);
		StringBuilder log = new StringBuilder();
		assertTrue(BuildUtil.createLibrary(false, log), log.toString());
		assertTrue(log.toString().contains(" " + added + "\n"), log.toString());
		assertTrue(log.toString().contains("/Added.o"), log.toString());
	}

	@Test
	void buildFailsOnASketchThatDoesNotCompileAndOnTwoSourcesWithOneName() throws IOException
	{
		project(write("bad/Bad.cpp", "void setup() { notDeclared(); }\n"));
		StringBuilder log = new StringBuilder();
		assertFalse(BuildUtil.createLibrary(true, log));
		assertTrue(log.toString().matches("(?s).*exitCode: [1-9].*"), log.toString());
		// A failed compile leaves no library on disk.
		assertFalse(LIBRARY.exists());

		project(write("one/Same.cpp", ""), write("two/Same.cpp", ""));
		RuntimeException e = assertThrows(RuntimeException.class, () -> BuildUtil.createLibrary(true, new StringBuilder()));
		// Two sources with the same file name in different folders are refused with an exception
		// that quotes that name.
		assertTrue(e.getMessage().contains("\"Same.cpp\""), e.getMessage());
	}

	@Test
	void createHeaderFileWritesTheJniHeader() throws IOException
	{
		File header = new File(BuildUtil.FULL_JNI_PATH, "ralredex_RalreDexJNI.h");
		header.delete();
		File bin = new File("bin");
		boolean binExisted = bin.exists();
		StringBuilder log = new StringBuilder();
		try
		{
			assertTrue(BuildUtil.createHeaderFile(false, log), log.toString());
			assertTrue(Files.readString(header.toPath()).contains("Java_ralredex_RalreDexJNI_"));
		}
		finally
		{
			// bin is removed only if this test created it.
			if (!binExisted && bin.exists())
			{
				try (Stream<File> files = Files.walk(bin.toPath()).map(p -> p.toFile()))
				{
					files.sorted(Comparator.reverseOrder()).forEach(File::delete);
				}
			}
		}
	}

	@Test
	void generationIsRequiredUnlessTheOutputIsNewerThanEverySource() throws IOException
	{
		String source = write("gen/a.cpp", "");
		String output = new File(DIR, "gen/a.o").getPath();
		StringBuilder log = new StringBuilder();
		new File(output).delete();
		// An output that does not exist is always required.
		assertTrue(RalreDexUtil.isGenerationRequired(new String[] { source }, output, log));

		write("gen/a.o", "");
		long now = System.currentTimeMillis();
		new File(source).setLastModified(now - 10000);
		// The output is newer than its one source, which was set 10 seconds back, so nothing is
		// required.
		assertFalse(RalreDexUtil.isGenerationRequired(new String[] { source }, output, log));
		// One missing source makes generation required, even though the other source is older than
		// the output.
		assertTrue(RalreDexUtil.isGenerationRequired(new String[] { source, source + ".missing" }, output, log));
		new File(source).setLastModified(now + 10000);
		assertTrue(RalreDexUtil.isGenerationRequired(List.of(source), output, log));
	}

	@Test
	void configurationReloadsWhenItsFileChangesAndListsUpToTheFirstGap() throws IOException
	{
		RalreDexConfiguration configuration = RalreDexConfiguration.load();
		File file = new File(ApplicationUtil.USER_DATA_PATH + "Arduino Emulator configuration-Linux.txt");
		byte[] original = Files.readAllBytes(file.toPath());
		long time = file.lastModified();
		try
		{
			// p.2 is missing, so the list stops at p.1 and ["a", "b"] is expected; p.3 is never
			// read.
			Files.writeString(file.toPath(), "p.0=a\np.1=b\np.3=d\n");
			// Sets the time back 10 seconds, so the file time differs from the loaded one even if
			// the write falls in the same second.
			file.setLastModified(time - 10000);
			assertTrue(configuration.reloadIfChanged());
			assertEquals(List.of("a", "b"), configuration.getPropertyList("p"));
			// Nothing changed since the last reload, so there is nothing to reload.
			assertFalse(configuration.reloadIfChanged());
		}
		finally
		{
			Files.write(file.toPath(), original);
			file.setLastModified(time);
			// Reloads the restored file, so the configuration again holds its original values.
			configuration.reloadIfChanged();
		}
	}
}
