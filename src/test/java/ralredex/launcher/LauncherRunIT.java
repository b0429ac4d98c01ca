package ralredex.launcher;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.GuiTestUtil.*;
import static ralredex.SketchFixture.*;

import arcommon.ui.component.MyJList;
import arcommon.ui.component.MyJTextArea;
import arcommon.xml.XmlUtil;

import ralredex.data.RalreDexProject;
import ralredex.launcher.data.RalreDexLauncherSettings;
import ralredex.launcher.gui.RalreDexLauncherFrame;
import ralredex.launcher.gui.RalreDexLauncherMain;
import ralredex.runner.data.RalreDexRunnerSettings;
import ralredex.runner.gui.RalreDexRunnerFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The launcher's Run..., which starts the runner in a JVM of its own from the application jar.
 * The runner's window is driven with a Robot on the display, where no window manager moves it:
 * its menu bar is at its top left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherRunIT
{
	private static final File RUN = new File(DATA, "Run.xml");
	private static final File SETTINGS = new File(DATA, "RalreDexRunnerSettings.xml");

	@BeforeAll
	static void start() throws Exception
	{
		// The project lists the tests' sketch and a source that doesn't build
		File broken = new File(DATA, "Broken.cpp");
		Files.writeString(broken.toPath(), "void broken()\n{\n\tundefined();\n}\n");
		project(RUN.getPath(), SKETCH).addSourceFile(broken.getPath());
		RalreDexProject.save();
		// The launcher opens the project of its settings
		RalreDexLauncherSettings settings = new RalreDexLauncherSettings();
		settings.setProjectFileName(RUN.getPath());
		XmlUtil.objectToXmlFile(DATA + "RalreDexLauncherSettings.xml", settings);

		Thread main = new Thread(() -> RalreDexLauncherMain.main(new String[0]), "launcher main");
		main.setDaemon(true);
		main.start();
		waitFind(RalreDexLauncherFrame.class, frame -> true);
	}

	private static String log()
	{
		return waitFind(MyJTextArea.class, area -> true).getText();
	}

	private static int runnerStarts()
	{
		return log().split("InitRtc.initRtc\\(\\)", -1).length - 1;
	}

	/** Clicks the runner's File menu and chooses its first (Reset) or second (Exit) item. */
	private static void runnerFileMenu(Robot robot, int item)
	{
		// The runner restores its window's bounds from its settings, else centres it
		Rectangle bounds = SETTINGS.exists() ? ((RalreDexRunnerSettings) XmlUtil.xmlFileToObject(SETTINGS.getPath())).getWindowBounds(RalreDexRunnerFrame.class.getName()) : null;
		JFrame centred = new JFrame();
		centred.setSize(1100, 800);
		centred.setLocationRelativeTo(null);
		Point runner = bounds != null ? bounds.getLocation() : centred.getLocation();
		robot.delay(1000);
		robot.mouseMove(runner.x + 15, runner.y + 10);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(500);
		for (int i = 0; i < item; i++)
		{
			robot.keyPress(KeyEvent.VK_DOWN);
			robot.keyRelease(KeyEvent.VK_DOWN);
		}
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}

	@Test
	@Order(1)
	void runFailsWhenTheSketchDoesNotBuild()
	{
		click("Run...");
		waitMessage("Run failed. See log for details.");
		click("OK");
		waitFor("compiler error in the log", () -> log().contains("Broken.cpp") && log().matches("(?s).*exitCode: [1-9].*"));
		assertFalse(log().contains("--- Launch Arduino Emulator Runner ---"));
		// The run's thread reloads the project after enabling the buttons again: let it end first
		waitFor("the run's end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("Launcher thread")));
	}

	@Test
	@Order(2)
	void runStartsTheRunnerAgainAfterResetUntilItExits() throws Exception
	{
		MyJList sources = waitFind(MyJList.class, list -> true);
		onEdt(() -> sources.setSelectedIndex(1));
		click("Remove");
		SETTINGS.delete();
		Robot robot = new Robot();
		robot.setAutoDelay(50);

		click("Run...");
		try
		{
			// The runner's output shows in the log
			waitFor("the runner", () -> runnerStarts() == 1);
			runnerFileMenu(robot, 1);
			waitFor("the runner again", () -> runnerStarts() == 2);
			assertTrue(log().contains("exitCode: 42\n\nReset pressed => Restart"));
			runnerFileMenu(robot, 2);
			waitFind(AbstractButton.class, button -> "Run...".equals(button.getText()) && button.isEnabled());
		}
		finally
		{
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}
		assertTrue(log().contains("exitCode: 0"));
		assertNull(find(JOptionPane.class, pane -> true));
		// The runner saved its settings and the project with its pins
		assertTrue(SETTINGS.exists());
		assertEquals(20, ((RalreDexProject) XmlUtil.xmlFileToObject(RUN.getPath())).getArduinoPins().length);
	}
}
