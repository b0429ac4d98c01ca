/*
 * Drives the launcher through its main method and its frame's buttons, on files in a scratch
 * folder that is emptied before each test. Each test writes a project listing sources, puts its
 * file name into the launcher settings, starts main on its own thread, and then waits for the
 * frame, dialogs, file choosers and list contents. After each test the frame is disposed and the
 * test waits up to thirty seconds for main to return, so no launcher is left running into the next
 * test.
 */
package ralredex.launcher.gui;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.GuiTestUtil.*;

import arcommon.ApplicationUtil;
import arcommon.persistens.SettingsUtil;

import ralredex.data.RalreDexProject;
import ralredex.launcher.data.RalreDexLauncherSettings;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The launcher's jobs, driven through RalreDexLauncherMain.main and the frame's buttons. */
class RalreDexLauncherTest
{
	/**
	 * Scratch folder for source and project files.
	 */
	private static final File DIR = new File("target/launchertest").getAbsoluteFile();
	private Thread main;
	private RalreDexLauncherFrame frame;

	@BeforeEach
	void clean() throws IOException
	{
		// Files.walk yields a folder before its contents; sorting the paths in reverse puts each
		// child before its parent, so each folder is empty by the time it is deleted.
		if (DIR.exists())
		{
			try (Stream<File> files = Files.walk(DIR.toPath()).map(p -> p.toFile()))
			{
				files.sorted(Comparator.reverseOrder()).forEach(File::delete);
			}
		}
		DIR.mkdirs();
	}

	@AfterEach
	void close() throws InterruptedException
	{
		// Undoes the property that the update-check test sets, so no other test reads it.
		System.clearProperty("UpdateCheckUrl");
		if (frame != null)
		{
			onEdt(frame::dispose);
		}
		// Waits for the launcher's main thread to end before the next test starts one of its own.
		main.join(30000);
	}

	private static String file(String name) throws IOException
	{
		File file = new File(DIR, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "void setup() {}\n");
		return file.getPath();
	}

	/** Writes a project file listing the sources. */
	private static String project(String name, String... sources)
	{
		RalreDexProject.projectFileName = new File(DIR, name).getPath();
		RalreDexProject.ralreDexProject = new RalreDexProject();
		for (String source : sources)
		{
			RalreDexProject.ralreDexProject.addSourceFile(source);
		}
		RalreDexProject.save();
		return RalreDexProject.projectFileName;
	}

	/** Starts the launcher with the project file name in its settings. */
	private void start(String projectFileName)
	{
		// Sets the name on the settings object that load returns before main starts, so the
		// launcher opens that project.
		SettingsUtil.setSettingsClass(RalreDexLauncherSettings.class);
		RalreDexLauncherSettings.load().setProjectFileName(projectFileName);
		main = new Thread(() -> RalreDexLauncherMain.main(new String[0]));
		main.start();
	}

	private RalreDexLauncherFrame frame(String projectFileName)
	{
		frame = waitFind(RalreDexLauncherFrame.class, f -> true);
		// The title holds the project file name in parentheses; waiting for it tells when a start
		// or a switch of project is done.
		waitFor("title", () -> frame.getTitle().contains("(" + projectFileName + ")"));
		return frame;
	}

	private static JList<?> list()
	{
		return waitFind(JList.class, l -> true);
	}

	private static List<Object> items()
	{
		List<Object> items = new ArrayList<>();
		JList<?> list = list();
		// The list model is read on the event thread, since the launcher changes it there.
		onEdt(() ->
		{
			for (int i = 0; i < list.getModel().getSize(); i++)
			{
				items.add(list.getModel().getElementAt(i));
			}
		});
		return items;
	}

	private static void waitItems(String... expected)
	{
		// Polls until the list holds exactly these items in this order; an empty argument waits
		// for an empty list.
		waitFor("list " + List.of(expected), () -> items().equals(List.of(expected)));
	}

	private void closeFrame()
	{
		onEdt(frame::dispose);
		frame = null;
	}

	@Test
	void startOpensTheProjectOfTheSettingsOrAsksToCreateSelectOrQuit() throws Exception
	{
		String a = file("a.cpp");
		String existing = project("existing.xml", a);

		// Covers four starts: an existing project opens directly; a missing one is created after
		// Yes and the chooser; with no name, No leads to choosing an existing one; Cancel quits
		// without a frame.
		start(existing);
		frame(existing);
		waitItems(a);
		closeFrame();

		String missing = new File(DIR, "new.xml").getPath();
		start(missing);
		waitMessage("\"" + missing + "\" doesn't exist");
		click("Yes");
		chooseFile(new File(missing));
		frame(missing);
		waitItems();
		assertTrue(new File(missing).exists());
		closeFrame();

		start(null);
		waitMessage("No project file specified");
		click("No");
		chooseFile(new File(existing));
		frame(existing);
		waitItems(a);
		closeFrame();

		start(new File(DIR, "gone.xml").getPath());
		waitMessage("doesn't exist");
		click("Cancel");
		main.join(30000);
		assertFalse(main.isAlive());
		assertNull(find(RalreDexLauncherFrame.class, f -> true));
	}

	@Test
	void addRefusesADuplicateChangeReplacesAndRemoveRemoves() throws Exception
	{
		String a = file("a.cpp");
		String b = file("b.ino");
		String project = project("p.xml");
		start(project);
		frame(project);

		// Add opens a modal chooser, which would block a click that waits on the event thread, so
		// the click is queued and the chooser is answered afterwards.
		clickLater("Add...");
		chooseFile(new File(a));
		waitItems(a);

		clickLater("Add...");
		chooseFile(new File(a));
		waitMessage("already in the list");
		click("OK");
		assertEquals(List.of(a), items());

		onEdt(() -> list().setSelectedIndex(0));
		clickLater("Change...");
		chooseFile(new File(b));
		waitItems(b);

		onEdt(() -> list().setSelectedIndex(0));
		click("Remove");
		waitItems();
	}

	@Test
	void addDirectoryAddsTheCppAndInoFilesNotListedYet() throws Exception
	{
		// The header z.h is skipped and x.cpp is already listed, so only y.ino is added.
		String x = file("sketch/x.cpp");
		String y = file("sketch/y.ino");
		file("sketch/z.h");
		String project = project("p.xml", x);
		start(project);
		frame(project);

		clickLater("Add directory...");
		chooseFile(new File(DIR, "sketch"));
		waitItems(x, y);
	}

	@Test
	void editFileIsEnabledOnlyWithASelection() throws Exception
	{
		String a = file("a.cpp");
		String project = project("p.xml", a);
		start(project);
		frame(project);
		waitItems(a);

		AbstractButton edit = waitFind(AbstractButton.class, b -> "Edit file...".equals(b.getText()));
		assertFalse(edit.isEnabled());
		onEdt(() -> list().setSelectedIndex(0));
		assertTrue(edit.isEnabled());
		onEdt(() -> list().clearSelection());
		assertFalse(edit.isEnabled());
	}

	@Test
	void newAndLoadProjectSaveTheCurrentOneAndSwitch() throws Exception
	{
		String a = file("a.cpp");
		String first = project("first.xml");
		String second = new File(DIR, "second.xml").getPath();
		start(first);
		frame(first);
		clickLater("Add...");
		chooseFile(new File(a));
		waitItems(a);

		clickLater("New project...");
		chooseFile(new File(second));
		frame(second);
		assertEquals(List.of(), items());
		assertTrue(new File(second).exists());
		// Before switching, the first project is saved with the source added to it.
		assertTrue(Files.readString(new File(first).toPath()).contains(a));

		clickLater("Load project...");
		chooseFile(new File(first));
		frame(first);
		assertEquals(List.of(a), items());
	}

	@Test
	void missingSourcesAreRemovedAtStartAndBeforeABuild() throws Exception
	{
		String m1 = new File(DIR, "m1.cpp").getPath();
		String m2 = new File(DIR, "m2.cpp").getPath();
		String m3 = new File(DIR, "m3.cpp").getPath();
		String project = project("p.xml", m1, m2, m3);
		start(project);

		// At start: No removes this one and asks again, Cancel keeps the rest.
		waitMessage(m1);
		click("No");
		waitMessage(m2);
		click("Cancel");
		frame(project);
		waitItems(m2, m3);

		// Before a build: Yes removes them all, which leaves no source to build.
		clickLater("Build...");
		waitMessage(m2);
		click("Yes");
		waitMessage("No source files");
		click("OK");
		waitItems();

		// No question leaves a window behind that keeps the launcher's process alive
		closeFrame();
		waitFor("no window left", () -> Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable));
	}

	@Test
	void closingTheWindowSavesTheSettingsAndTheProject() throws Exception
	{
		String a = file("a.cpp");
		String project = project("p.xml");
		File settings = new File(ApplicationUtil.USER_DATA_PATH + "RalreDexLauncherSettings.xml");
		start(project);
		frame(project);
		clickLater("Add...");
		chooseFile(new File(a));
		waitItems(a);

		// Deleting the settings first means their existence afterwards shows that closing the
		// window wrote them.
		settings.delete();
		// A WINDOW_CLOSING event acts like the user closing the window, so the launcher's close
		// handling runs, which dispose alone would skip.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		frame = null;
		assertTrue(Files.readString(new File(project).toPath()).contains(a));
		assertTrue(Files.readString(settings.toPath()).contains(project));
	}

	@Test
	void theUpdateCheckTellsOfANewerVersion() throws Exception
	{
		File newest = new File(DIR, "newest.txt");
		Files.writeString(newest.toPath(), "1.0.5\n");
		// The update check reads the version text from this local file instead of a network
		// address.
		System.setProperty("UpdateCheckUrl", newest.getPath());
		String project = project("p.xml");
		start(project);
		frame(project);
		waitMessage("newer version 1.0.5");
		click("OK");
	}
}
