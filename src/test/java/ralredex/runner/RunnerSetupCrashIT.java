package ralredex.runner;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.GuiTestUtil.*;
import static ralredex.SketchFixture.*;

import arcommon.ui.component.MyJTextArea;

import ralredex.runner.gui.RalreDexRunnerFrame;

import org.junit.jupiter.api.Test;

/** A setup that fails: the tests' sketch fails in setup when A5 is at 1023. */
class RunnerSetupCrashIT
{
	@Test
	void failingSetupShowsCrashedAndTheErrorAndNoLoopRuns()
	{
		build().setPause(true);
		RalreDexRunnerFrame frame = startRunner();
		try
		{
			label("Paused");
			command(1023);
			click("Step");
			String error = "Setup function throw exception:\nLiquidCrystal: begin(16, 5): the display must have 1 to 40 columns and 1 to 4 rows";
			assertEquals(error, waitMessage(error));
			click("OK");
			label("Crashed!!!");
			// What setup printed before it failed reaches the console, before the error
			waitFor("error in the log", () -> waitFind(MyJTextArea.class, area -> true).getText().equals("Hello\n" + error));
			// No loop ran after the failed setup
			assertTrue(label("Loop count: ").startsWith("Loop count: 0. Setup: "));
			assertFalse(label("Loop count: ").contains("loop:"));
		}
		finally
		{
			onEdt(frame::dispose);
		}
	}
}
