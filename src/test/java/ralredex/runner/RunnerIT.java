/*
 * Drives one runner window through a single ordered run of the tests' sketch. start() clears both
 * SD card folders, saves the project and starts the runner once, keeping the frame in a static
 * field that every test shares. Each test goes on from the state the earlier ones left: pin 2,
 * renamed "Button" in test 3, is used again in tests 5, 10 and 11, and the NV RAM and menu changes
 * are read back from the saved files in test 11. The helpers parse the status labels into numbers.
 * A test run alone or out of order fails.
 */
package ralredex.runner;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.GuiTestUtil.*;
import static ralredex.SketchFixture.*;

import arcommon.ui.component.MyJTextArea;
import arcommon.xml.XmlUtil;

import ralredex.RalreDexJNI;
import ralredex.data.ArduinoPin;
import ralredex.data.NVRamData;
import ralredex.data.RalreDexProject;
import ralredex.runner.data.RalreDexRunnerSettings;
import ralredex.runner.gui.ArduinoPinJPanel;
import ralredex.runner.gui.LedJComponent;
import ralredex.runner.gui.RalreDexRunnerFrame;
import ralredex.runner.gui.RalreDexRunnerGlassPane;
import ralredex.runner.gui.RalreDexRunnerGlassPane.CursorType;
import ralredex.runner.gui.RalreDexRunnerMain;

import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The runner's window on the tests' sketch, started as Run... starts it, on a project saved with
 * Options > Pause at startup, NV RAM address 0 = 41 and the clock a day ahead. The tests follow one
 * run of the sketch, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RunnerIT
{
	/**
	 * The one window for all tests; only test 11 closes it.
	 */
	private static RalreDexRunnerFrame frame;

	@BeforeAll
	static void start() throws Exception
	{
		// Both folders are emptied so that test 7's file counts and its mount and unmount checks
		// start from nothing.
		for (File card : new File[] {new File(RalreDexRunnerMain.FULL_SD_CARD_MOUNTED_PATH), new File(RalreDexRunnerMain.FULL_SD_CARD_UNMOUNTED_PATH)})
		{
			if (card.exists())
			{
				try (Stream<Path> paths = Files.walk(card.toPath()))
				{
					// Reverse order puts each file before the folder that holds it, because
					// File.delete fails on a folder that is not empty.
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		RalreDexProject project = build();
		project.setPause(true);
		NVRamData[] nvRam = new NVRamData[100];
		// Gives each of the 100 addresses its own NVRamData, since the new array holds only nulls.
		Arrays.setAll(nvRam, address -> new NVRamData());
		nvRam[0].setValue(41);
		project.setNvRamData(nvRam);
		// 86400 seconds is one day, which test 1 reads back from the RTC and test 8 checks on the
		// shown time.
		project.setRtcAdjustSeconds(86400);
		frame = startRunner();
	}

	private static void waitLabel(String text)
	{
		// Matches the whole label text, so "Paused" does not match "Paused ..." or any longer
		// text.
		waitFind(JLabel.class, label -> text.equals(label.getText()));
	}

	private static long loops()
	{
		// For "Loop count: 12. Setup: 3 ms." the group takes "12", and the trailing .* drops the
		// rest of the label.
		return Long.parseLong(label("Loop count: ").replaceAll("Loop count: (-?\\d+).*", "$1"));
	}

	private static String log()
	{
		// Finds the serial console, which exists only once the sketch's Serial has begun.
		return waitFind(MyJTextArea.class, area -> true).getText();
	}

	/** The pin's LOW or HIGH button. */
	private static AbstractButton radio(ArduinoPinJPanel pin, boolean high)
	{
		// Relies on the panel's child order: 0 is the name label (read by shownPins), 1 is LOW and
		// 2 is HIGH.
		return (AbstractButton) pin.getComponent(high ? 2 : 1);
	}

	/** The names of the pins shown, in order. */
	private static List<String> shownPins()
	{
		// Every sibling of the A1 panel is cast to ArduinoPinJPanel, so the parent must hold only
		// pin panels.
		return Arrays.stream(pin("Analog input pin 1").getParent().getComponents())
			.map(pin -> ((JLabel) ((ArduinoPinJPanel) pin).getComponent(0)).getText()).collect(Collectors.toList());
	}

	private static double loopMillis()
	{
		Matcher matcher = Pattern.compile("loop: ([\\d.]+) (\\S+)\\.").matcher(label("Loop count: "));
		assertTrue(matcher.find());
		// For "loop: 250 µs." this gives 250 × 0.001 = 0.25 ms. A unit missing from the map makes
		// get return null, which throws on unboxing.
		return Double.parseDouble(matcher.group(1)) * Map.of("s", 1000.0, "ms", 1.0, "\u00b5s", 0.001, "ns", 0.000001).get(matcher.group(2));
	}

	@Test
	@Order(1)
	void startsPausedThenRunsSetupOnceAndLoops()
	{
		ArduinoPin[] pins = RalreDexProject.ralreDexProject.getArduinoPins();
		// The pins are indexed as the asserts show: analog inputs first (A5 at 5), PWM pin 3 at 9
		// and digital pin 13 last, at 19.
		assertEquals(20, pins.length);
		assertEquals("Analog input pin 5", pins[5].getDisplayName());
		assertEquals("PWM pin 3", pins[9].getDisplayName());
		assertEquals("Digital pin 13", pins[19].getDisplayName());
		assertEquals(100, RalreDexProject.ralreDexProject.getNvRamData().length);
		assertTrue(frame.getTitle().endsWith("Board.xml)"));

		// Paused before setup: Serial hasn't begun, so there is no serial console yet
		waitLabel("Paused");
		// find, unlike waitFind, is used for a check made at once, so a console that appears only
		// later still leaves this null.
		assertNull(find(MyJTextArea.class, area -> true));
		click("Step");
		// Count 0 with a setup time means that Step ran setup and no loop.
		label("Loop count: 0. Setup: ");
		waitLabel("Paused");
		// The RTC got the project's NV RAM and adjustment before setup, which wrote address 1
		assertEquals(42, RalreDexJNI.getInterface().getRtcNvRam(1));
		assertEquals(86400, RalreDexJNI.getInterface().getRtcAdjustSeconds());

		click("Run");
		waitFor("loops", () -> loops() > 3 && log().contains("Hello"));
		// The first and last index are equal only if "Hello" was printed once, so Step and Run
		// together ran setup only once.
		assertEquals(log().indexOf("Hello"), log().lastIndexOf("Hello"));
	}

	@Test
	@Order(2)
	void pinsShowValuesAndFeedTheSketch()
	{
		// Both views are turned on here; they add the "(Used for ... OUTPUT)" part that the state
		// texts below expect, and test 11 expects them saved as on.
		click("View usage");
		click("View pin mode");
		ArduinoPinJPanel pin2 = pin("Digital pin 2"), pin13 = pin("Digital pin 13"), pin3 = pin("PWM pin 3"), a1 = pin("Analog input pin 1");
		// The click is made on the EDT because Swing components must be changed there.
		onEdt(radio(pin2, true)::doClick);
		waitFor("LED pin HIGH", () -> state(pin13).equals("HIGH (Used for digital write and pin mode OUTPUT)"));
		assertEquals("HIGH (Used for digital read and pin mode INPUT)", state(pin2));
		// The user can't change output pins
		assertFalse(radio(pin13, false).isEnabled());
		assertTrue(radio(pin2, false).isEnabled());

		onEdt(() -> slider(a1).setValue(1000));
		// The test expects 250 on pin 3 for 1000 on A1.
		waitFor("analogWrite", () -> state(pin3).equals("250 HIGH (Used for analog write OUTPUT)"));
		assertEquals("1000 HIGH (Used for analog read INPUT)", state(a1));
		// The slider of an output pin is disabled, like the radio buttons above.
		assertFalse(slider(pin3).isEnabled());
	}

	@Test
	@Order(3)
	void pinsCanBeConfigured()
	{
		// Autoconfigure shows the pins the sketch used and names the LCD button and LED pins
		click("Autoconfigure");
		// Autoconfigure hides the pins the sketch did not use and renames A0 and pin 13.
		assertEquals(List.of("LiquidCrystalDisplay button pin (Analog input 0)", "Analog input pin 1", "Analog input pin 5", "Digital pin 2", "PWM pin 3", "LED pin (Digital 13)"), shownPins());
		LedJComponent led = waitFind(LedJComponent.class, component -> component.getParent() == pin("LED pin (Digital 13)") && component.getWidth() > 0);
		BufferedImage image = new BufferedImage(led.getWidth(), led.getHeight(), BufferedImage.TYPE_INT_ARGB);
		onEdt(() -> led.paint(image.getGraphics()));
		// Pin 13 is HIGH: its LED lights full green
		assertEquals(0xFF00FF00, image.getRGB(led.getWidth() / 2, led.getHeight() / 2));

		// invokeLater rather than onEdt, so the test thread goes on to fill in the dialog that the
		// click opens.
		SwingUtilities.invokeLater(button(pin("Digital pin 2"), "Edit...")::doClick);
		for (String[] field : new String[][] {{"Name", "Button"}, {"Digital HIGH label", "Pressed"}})
		{
			// The text field of each dialog entry is the component next to its label.
			JTextField text = (JTextField) next(waitFind(JLabel.class, label -> field[0].equals(label.getText())));
			onEdt(() -> text.setText(field[1]));
		}
		click("OK");
		// After the rename the panel's label reads "Button (Digital 2)", the name later tests use.
		ArduinoPinJPanel button = pin("Button (Digital 2)");
		waitFor("HIGH label", () -> state(button).startsWith("Pressed (HIGH) (Used for"));

		onEdt(button(pin("PWM pin 3"), "Hide")::doClick);
		assertFalse(shownPins().contains("PWM pin 3"));
		clickLater("Show pin...");
		JComboBox<?> hidden = waitFind(JComboBox.class, combo -> true);
		// The hidden pins are listed as name followed by usage.
		onEdt(() -> hidden.setSelectedItem("PWM pin 3 Used for analog write OUTPUT"));
		click("OK");
		waitFor("PWM pin 3 shown", () -> shownPins().contains("PWM pin 3"));

		onEdt(button(button, "^")::doClick);
		assertEquals(List.of("Analog input pin 1", "Button (Digital 2)", "Analog input pin 5"), shownPins().subList(1, 4));

		click("Resize");
		// Resize is done once every shown panel's Edit... button has the same x.
		waitFor("Edit... buttons lined up", () -> shownPins().stream().map(name -> button(pin(name), "Edit...").getX()).distinct().count() == 1);

		click("Pause");
		waitLabel("Paused");
		// Reset used is pressed while paused, so A1 shows "Not used" with its 1000 kept until the
		// next loop reads it again.
		click("Reset used");
		waitFor("not used", () -> state(pin("Analog input pin 1")).equals("1000 (Not used INPUT)"));
		click("Run");
		waitFor("used", () -> state(pin("Analog input pin 1")).contains("Used for analog read"));
	}

	@Test
	@Order(4)
	void loopCountTimesStatePauseAndStep()
	{
		waitLabel("Loop()...");
		// Max appears in this text only after at least one loop has been timed since it was last
		// cleared.
		assertTrue(label("Loop count: ").matches("Loop count: \\d+\\. Setup: .+\\. loop: .+\\. Max: .+\\."));
		click("Pause");
		waitLabel("Paused");
		long loops = loops();
		sleep(300);
		// While paused the count must not move, even over 300 ms.
		assertEquals(loops, loops());
		click("Step");
		// Step runs exactly one loop and pauses again.
		waitFor("one loop", () -> loops() == loops + 1);
		waitLabel("Paused");

		JLabel times = waitFind(JLabel.class, label -> label.getText().startsWith("Loop count: "));
		// The button next to the times label clears Max, and Max comes back once loops run again.
		onEdt(((JButton) next(times))::doClick);
		waitFor("max cleared", () -> !times.getText().contains("Max"));
		click("Run");
		waitFor("max", () -> times.getText().contains("Max"));
		waitLabel("Loop()...");
	}

	@Test
	@Order(5)
	void serialConsoleShowsWhatTheSketchPrints()
	{
		onEdt(radio(pin("Button (Digital 2)"), false)::doClick);
		// The log ends with pin 2 going LOW initially, HIGH in test 2 and LOW now.
		waitFor("serial", () -> log().endsWith("Hello\npin 2: LOW\npin 2: HIGH\npin 2: LOW\n"));

		// A line every loop without delay: a poll after Pause the console shows the last loop's line
		menu("Simulate delay");
		long start = loops();
		command(700);
		sleep(1000);
		click("Pause");
		waitLabel("Paused");
		long ran = loops() - start;
		// Gives the console time to show the last line before it is read.
		sleep(100);
		String[] lines = log().split("\n");
		// The text after the first two characters of the last line must be within 10 of the loops
		// run. For example, 5000 loops allow 4990 to 5010.
		assertEquals(ran, Long.parseLong(lines[lines.length - 1].substring(2)), 10);
		command(0);
		menu("Simulate delay");
		click("Run");
	}

	@Test
	@Order(6)
	void lcdShowsTextCursorAndKeypad()
	{
		JTextArea lcd = waitFind(JTextArea.class, area -> area.getText().startsWith("Keys:"));
		// Custom character 1, in the last column of row 0, is drawn by the glass pane over a blank
		waitFor("LCD text", () -> lcd.getText().equals("Keys:" + " ".repeat(11) + "\n1023" + " ".repeat(12)));
		RalreDexRunnerGlassPane glass = (RalreDexRunnerGlassPane) frame.getGlassPane();
		assertEquals(CursorType.NOT_VISIBLE, glass.getLiquidCrystalDisplayCursor());
		BufferedImage image = new BufferedImage(glass.getWidth(), glass.getHeight(), BufferedImage.TYPE_INT_ARGB);
		onEdt(() -> glass.paint(image.getGraphics()));
		int width = lcd.getFontMetrics(lcd.getFont()).charWidth('A');
		Point cell = SwingUtilities.convertPoint(lcd, 15 * width, 0, glass);
		// Scans a block one character wide and 20 pixels high at column 15, row 0; i % width is
		// the x offset and i / width the y offset. Any opaque black pixel passes.
		assertTrue(IntStream.range(0, width * 20).anyMatch(i -> image.getRGB(cell.x + i % width, cell.y + i / width) == 0xFF000000));
		click("Debug cursor");
		waitFor("debug cursor", () -> glass.getLiquidCrystalDisplayCursor() == CursorType.DEBUG);
		command(400);
		waitFor("blinking cursor", () -> glass.getLiquidCrystalDisplayCursor() == CursorType.BLINK);
		assertEquals(8, glass.getCursorColumn());
		assertEquals(1, glass.getCursorRow());

		JButton up = waitFind(JButton.class, b -> "Up".equals(b.getText()));
		// Arming the button model presses Up without a mouse; the LCD then shows 150 and A0 reads
		// "UP 150".
		onEdt(() -> up.getModel().setArmed(true));
		waitFor("Up on the LCD", () -> lcd.getText().endsWith("\n150" + " ".repeat(13)));
		assertTrue(state(pin("LiquidCrystalDisplay button pin (Analog input 0)")).startsWith("UP 150 ("));
		onEdt(() -> up.getModel().setArmed(false));
		waitFor("no key", () -> lcd.getText().endsWith("\n1023" + " ".repeat(12)));

		// With Validate LCD print length off, text past the last column is dropped
		menu("Validate Liquid Crystal Display (LCD) print length");
		command(500);
		waitFor("long text", () -> lcd.getText().startsWith("Keys:       long\n"));
		command(0);
		sleep(300);
		waitLabel("Loop()...");
	}

	@Test
	@Order(7)
	void sdCardCanBeUnmountedAndCountsFiles()
	{
		File card = new File(RalreDexRunnerMain.FULL_SD_CARD_MOUNTED_PATH);
		click("Mount SD card");
		assertTrue(card.isDirectory());
		command(100);
		waitFor("SD card label", () -> label("SD card: ").matches("SD card: Open: ([1-9]\\d*) \\(0\\) \\d+ bytes"));
		// "SD card: Open: 3 (0) 12 bytes" becomes "3 0 12", so counts[0] is 3 files and counts[2]
		// is 12 bytes, that is 4 × 3.
		String[] counts = label("SD card: ").replaceAll("\\D+", " ").trim().split(" ");
		assertEquals(4 * Integer.parseInt(counts[0]), Integer.parseInt(counts[2]), "4 bytes a file");
		assertTrue(new File(card, "log.txt").length() > 0);

		click("Unmount SD card");
		// Unmount moves the card's files to the unmounted folder, so the mounted folder is gone.
		assertFalse(card.exists());
		assertTrue(new File(RalreDexRunnerMain.FULL_SD_CARD_UNMOUNTED_PATH, "log.txt").exists());
		sleep(300);
		String unmounted = label("SD card: ");
		sleep(400);
		// While unmounted the label must not change over 400 ms.
		assertEquals(unmounted, label("SD card: "));
		click("Mount SD card");
		waitFor("files again", () -> !label("SD card: ").equals(unmounted));
		command(0);
	}

	@Test
	@Order(8)
	void rtcShowsTimeAndNvRamCanBeEdited() throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("'RTC time: 'yyyy-MM-dd HH:mm:ss'.'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The label is parsed in UTC and must be within 3 seconds of now plus the one day set in
		// start().
		assertEquals(System.currentTimeMillis() / 1000 + 86400, format.parse(label("RTC time: ")).getTime() / 1000, 3);

		// Autoconfigure showed the addresses the sketch used
		JTable table = waitFind(JTable.class, t -> true);
		// Column 0 is the address, 1 the name, 2 the value and 3 the usage.
		assertEquals(List.of(0, 41, "Read only", 1, 42, "Written only"),
			List.of(table.getValueAt(0, 0), table.getValueAt(0, 2), table.getValueAt(0, 3), table.getValueAt(1, 0), table.getValueAt(1, 2), table.getValueAt(1, 3)));
		onEdt(() ->
		{
			table.setValueAt("Boots", 0, 1);
			table.setValueAt(7, 0, 2);
		});
		// An edit made in the table goes straight to the RTC's NV RAM.
		assertEquals(7, RalreDexJNI.getInterface().getRtcNvRam(0));
		// invokeLater, because the refusal shows a message that this thread must wait for and
		// close.
		SwingUtilities.invokeLater(() -> table.setValueAt(256, 0, 2));
		waitMessage("Value must be in range 0 - 255");
		click("OK");
		assertEquals(7, table.getValueAt(0, 2));
		// A refused value leaves both the cell and the RTC at 7.
		assertEquals(7, RalreDexJNI.getInterface().getRtcNvRam(0));
		// An emptied Value cell is refused the same way
		SwingUtilities.invokeLater(() ->
		{
			table.editCellAt(0, 2);
			((JTextField) table.getEditorComponent()).setText("");
			table.getCellEditor().stopCellEditing();
		});
		waitMessage("Value must be in range 0 - 255");
		click("OK");
		assertEquals(7, table.getValueAt(0, 2));

		// Hiding the last row leaves a row that exists selected
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		click("Hide address...");
		assertEquals(1, table.getRowCount());
		// With row 1 removed, the selection moves to row 0, the last row left.
		assertEquals(0, table.getSelectedRow());
		clickLater("Show address...");
		JList<?> hidden = waitFind(JList.class, list -> true);
		onEdt(() -> hidden.setSelectedValue("Address 1 (Written only)", true));
		click("OK");
		waitFor("address 1 shown", () -> table.getRowCount() == 2);

		command(300);
		waitFor("adjusted clock", () -> label("RTC time: ").startsWith("RTC time: 2030-01-02 03:04:0"));
		command(0);
	}

	@Test
	@Order(9)
	void simulateDelayWaitsOnlyWhenOn()
	{
		waitFor("loops with delay", () -> loopMillis() >= 100);
		menu("Simulate delay");
		// Loop times under 50 ms show that the delay is skipped; 100 ms or more show that it is
		// kept.
		waitFor("loops without delay", () -> loopMillis() < 50);
		menu("Simulate delay");
		waitFor("loops with delay", () -> loopMillis() >= 100);
	}

	@Test
	@Order(10)
	void failingLoopShowsCrashedAndTheError()
	{
		// Turns custom char checks on, and test 11 expects this saved; the sketch's createChar(9,
		// ...) then fails.
		menu("Validate Liquid Crystal Display (LCD) custom chars");
		command(600);
		String error = "Loop function throw exception:\nLiquidCrystal: createChar(9, ...): the location must be 0 to 7";
		assertEquals(error, waitMessage(error));
		click("OK");
		waitLabel("Crashed!!!");
		waitFor("error in the log", () -> log().endsWith(error));
		// After the crash the run button reads "Stopped" and is disabled, and so are the pin
		// inputs.
		assertFalse(waitFind(JButton.class, b -> "Stopped".equals(b.getText())).isEnabled());
		assertFalse(radio(pin("Button (Digital 2)"), true).isEnabled());
	}

	@Test
	@Order(11)
	void closingSavesSettingsAndProject()
	{
		long adjust = 1893553445L - System.currentTimeMillis() / 1000;
		// Closing the window this way runs the frame's close handling, which saves the files read
		// below.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(frame.isDisplayable());

		RalreDexRunnerSettings settings = (RalreDexRunnerSettings) XmlUtil.xmlFileToObject(DATA + "RalreDexRunnerSettings.xml");
		assertTrue(settings.getViewUsage() && settings.getViewPinMode() && settings.getViewDebugCursor());
		assertNotNull(settings.getWindowBounds(RalreDexRunnerFrame.class.getName()));
		RalreDexProject project = (RalreDexProject) XmlUtil.xmlFileToObject(RalreDexProject.projectFileName);
		assertEquals("Pressed", Arrays.stream(project.getArduinoPins()).filter(pin -> "Button".equals(pin.getName())).findFirst().get().getDigitalHighLabel());
		assertEquals(7, project.getNvRamData()[0].getValue());
		assertEquals("Boots", project.getNvRamData()[0].getName(-1));
		assertEquals(adjust, project.getRtcAdjustSeconds(), 60);
		assertFalse(project.getValidateLCDPrintLength());
		// Custom char checks were turned on in test 10; Simulate delay was toggled back on in
		// tests 5 and 9; pause is still the value from start().
		assertTrue(project.getValidateLCDCustomChars() && project.getSimulateDelay() && project.getPause());
	}
}
