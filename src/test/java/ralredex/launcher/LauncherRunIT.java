package ralredex.launcher;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.GuiTestUtil.*;
import static ralredex.SketchFixture.*;

import arcommon.ui.component.MyJTextArea;
import arcommon.xml.XmlUtil;

import ralredex.data.RalreDexProject;
import ralredex.launcher.gui.RalreDexLauncherFrame;
import ralredex.launcher.gui.RalreDexLauncherMain;

import java.awt.Point;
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
 * The runner's window is driven with a Robot on the display: with no window manager and no runner
 * settings it is packed to 1100 x 800 and centred, its menu bar at its top left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherRunIT
{
	private static final File BROKEN = new File(DATA, "Broken.xml");
	private static final File RUN = new File(DATA, "Run.xml");

	@BeforeAll
	static void start() throws Exception
	{
		File source = new File(DATA, "Broken.cpp");
		Files.writeString(source.toPath(), "void setup()\n{\n\tundefined();\n}\n");
		project(BROKEN.getPath(), source);
		RalreDexProject.save();
		project(RUN.getPath(), SKETCH);
		RalreDexProject.save();
		new File(DATA, "RalreDexLauncherSettings.xml").delete();

		Thread main = new Thread(() -> RalreDexLauncherMain.main(new String[0]), "launcher main");
		main.setDaemon(true);
		main.start();
		waitMessage("No project file specified");
		click("No");
		chooseFile(BROKEN);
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
	private static void runnerFileMenu(Robot robot, Point runner, int item)
	{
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
		waitFor("compiler error in the log", () -> log().contains("Broken.cpp") && log().contains("exitCode: 1"));
		assertFalse(log().contains("--- Launch Arduino Emulator Runner ---"));
	}

	@Test
	@Order(2)
	void runStartsTheRunnerAgainAfterResetUntilItExits() throws Exception
	{
		clickLater("Load project...");
		chooseFile(RUN);
		File settings = new File(DATA, "RalreDexRunnerSettings.xml");
		settings.delete();
		JFrame centred = new JFrame();
		centred.setSize(1100, 800);
		centred.setLocationRelativeTo(null);
		Point runner = centred.getLocation();
		Robot robot = new Robot();
		robot.setAutoDelay(50);

		click("Run...");
		try
		{
			// The runner's output shows in the log
			waitFor("the runner", () -> runnerStarts() == 1);
			robot.delay(1000);
			runnerFileMenu(robot, runner, 1);
			waitFor("the runner again", () -> runnerStarts() == 2);
			assertTrue(log().contains("exitCode: 42\n\nReset pressed => Restart"));
			robot.delay(1000);
			runnerFileMenu(robot, runner, 2);
			waitFind(AbstractButton.class, button -> "Run...".equals(button.getText()) && button.isEnabled());
		}
		finally
		{
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}
		assertTrue(log().contains("exitCode: 0"));
		assertNull(find(JOptionPane.class, pane -> true));
		// The runner saved its settings and the project with its pins
		assertTrue(settings.exists());
		assertEquals(20, ((RalreDexProject) XmlUtil.xmlFileToObject(RUN.getPath())).getArduinoPins().length);
	}
}
