package ralredex.runner;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.GuiTestUtil.*;
import static ralredex.SketchFixture.*;

import ralredex.runner.gui.RalreDexRunnerFrame;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The watchdog of the runner on the tests' sketch, which enables it with WDTO_2S in setup. */
class RunnerWatchdogIT
{
	private static int max(JLabel watchdog)
	{
		return Integer.parseInt(watchdog.getText().replaceAll(".*\\(Max: (\\d+)\\).*", "$1"));
	}

	@Test
	void watchdogShowsStateMaxAndLimitAndEndsTheRunOnTimeout()
	{
		build();
		RalreDexRunnerFrame frame = startRunner();
		try
		{
			JLabel watchdog = waitFind(JLabel.class, label -> label.getText().matches("Watchdog state: \\d+ \\(Max: \\d+\\) / 2000\\."));
			// A5 = 200: the loop stops feeding the watchdog; the runner adds the time setup and loop run
			command(200);
			waitFor("max", () -> max(watchdog) >= 500);
			command(0);
			waitFor("fed", () -> watchdog.getText().matches("Watchdog state: (\\d|\\d\\d|1\\d\\d) .*"));
			onEdt(((JButton) next(watchdog))::doClick);
			waitFor("max reset", () -> max(watchdog) < 500);

			command(200);
			waitFind(JLabel.class, label -> "Watchdog timeout caused reset!!!".equals(label.getText()));
			assertTrue(watchdog.getText().matches("Watchdog state: 2\\d\\d\\d \\(Max: 2\\d\\d\\d\\) / 2000 => TIMEOUT\\."), watchdog.getText());
		}
		finally
		{
			onEdt(frame::dispose);
		}
	}
}
