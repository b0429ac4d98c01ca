package ralredex.jni;

import static org.junit.jupiter.api.Assertions.*;
import static ralredex.RalreDexConstants.DigitalValue.HIGH;
import static ralredex.RalreDexConstants.DigitalValue.LOW;
import static ralredex.RalreDexConstants.PinMode.INPUT;
import static ralredex.RalreDexConstants.PinMode.OUTPUT;
import static ralredex.RalreDexConstants.PinType.DIGITAL;
import static ralredex.RalreDexConstants.PinType.PWM;

import ralredex.RalreDexConstants.PinType;
import ralredex.RalreDexJNI;
import ralredex.SketchFixture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The emulated board's rules, through the JNI bridge the runner uses, on the tests' sketch: each
 * test starts a fresh emulator (init) and runs setup; analog input A5 picks what loop does.
 */
class RalreDexJNIIT
{
	private static final File CARD = new File(SketchFixture.DATA, "jni card");
	private static RalreDexJNI jni;

	@BeforeAll
	static void load()
	{
		SketchFixture.build();
		jni = RalreDexJNI.getInterface();
		jni.init(CARD.getPath() + File.separator);
		jni.setSimulateDelay(false);
		// Printed before Serial.begin: lost, as on the board
		assertNull(run(20));
		assertEquals("", serial());
		assertFalse(jni.isSerialConsoleStarted());
	}

	@BeforeEach
	void start()
	{
		CARD.mkdirs();
		jni.init(CARD.getPath() + File.separator);
		assertNull(jni.setup());
		serial();
	}

	private static String run(int command)
	{
		jni.setAnalogReadValue(5, command);
		return jni.loop();
	}

	private static String serial()
	{
		List<String> texts = new ArrayList<>();
		RalreDexJNI.serialConsoleLogStringsBlockingQueue.drainTo(texts);
		return String.join("", texts);
	}

	@Test
	void pinsCarryValuesBetweenSketchAndUser()
	{
		PinType[] types = jni.getPinTypes();
		assertEquals(14, types.length);
		for (int pin = 0; pin < 14; pin++)
		{
			assertEquals(pin == 3 || pin == 5 || pin == 6 || pin == 9 || pin == 10 || pin == 11 ? PWM : DIGITAL, types[pin]);
		}
		assertEquals(6, jni.getNumberOfAnalogInputPins());

		jni.digitalWrite(2, HIGH);
		jni.setAnalogReadValue(1, 511);
		assertNull(run(0));
		assertEquals(HIGH, jni.digitalRead(13));
		assertEquals(127, jni.getAnalogWriteValue(3));
		// A PWM level is HIGH from 128, an analog input reads HIGH from 512
		assertEquals(LOW, jni.digitalRead(3));
		assertEquals(LOW, jni.analogInputPinDigitalRead(1));
		jni.setAnalogReadValue(1, 512);
		assertNull(run(0));
		assertEquals(128, jni.getAnalogWriteValue(3));
		assertEquals(HIGH, jni.digitalRead(3));
		assertEquals(HIGH, jni.analogInputPinDigitalRead(1));
		assertEquals(OUTPUT, jni.getPinMode(3));
		assertEquals(INPUT, jni.getPinMode(2));
		assertEquals(OUTPUT, jni.getPinMode(13));

		// The user's LOW/HIGH on an analog input gives the whole range; digital pins 14 to 19 are A0 to A5
		jni.analogInputPinDigitalWrite(1, HIGH);
		serial();
		assertNull(run(19));
		assertEquals("10231", serial());
		assertEquals(OUTPUT, jni.getAnalogInputPinMode(2));
		assertEquals(HIGH, jni.analogInputPinDigitalRead(2));
		assertTrue(jni.isAnalogInputPinUsedForDigitalWrite(2) && jni.isAnalogInputPinUsedForPinMode(2));
		assertTrue(jni.isAnalogInputPinUsedForDigitalRead(1) && jni.isAnalogInputPinUsedForAnalogRead(1));
		assertFalse(jni.isAnalogInputPinUsedForAnalogRead(3));

		assertTrue(jni.isPinUsedForDigitalRead(2) && jni.isPinUsedForPinMode(13) && jni.isPinUsedForDigitalWrite(13));
		assertTrue(jni.isPinUsedForAnalogWrite(3));
		jni.resetUsed();
		assertFalse(jni.isPinUsedForDigitalRead(2) || jni.isPinUsedForAnalogWrite(3) || jni.isAnalogInputPinUsedForAnalogRead(1));
		assertNull(run(0));
		assertTrue(jni.isPinUsedForDigitalRead(2));

		assertTrue(jni.isPinUsedByLiquidCrystalDisplay(8) && jni.isPinUsedByLiquidCrystalDisplay(4));
		assertFalse(jni.isPinUsedByLiquidCrystalDisplay(2) || jni.isPinUsedBySDCard(10));

		// Pins the board lacks are ignored
		jni.digitalWrite(14, HIGH);
		assertEquals(LOW, jni.digitalRead(14));
		assertEquals(0, jni.getAnalogWriteValue(2));
		assertFalse(jni.isPinUsedForPinMode(16));
	}

	@Test
	void misuseStopsTheSketchWithItsErrorText()
	{
		String[] errors = {
			"pinMode(99, OUTPUT): pin 99 doesn't exist",
			"pinMode(2, 7): mode 7 doesn't exist",
			"digitalWrite(20, HIGH): pin 20 doesn't exist",
			"digitalRead(-1): pin -1 doesn't exist",
			"analogRead(6): pin 6 is no analog input",
			"analogWrite(4, 10): pin 4 has no PWM",
			"analogWrite(3, 256): value 256 is outside 0 to 255",
			"Exception: boom",
			"Unknown exception",
			"wdt_enable(10): the timeout must be WDTO_15MS to WDTO_8S",
			"RTC_DS1307: readnvram(100): the NV RAM address must be 0 to 99",
			"SD: open(\"x\", 3): the mode must be FILE_READ or FILE_WRITE",
			"LiquidCrystal: begin(41, 2): the display must have 1 to 40 columns and 1 to 4 rows"};
		for (int i = 0; i < errors.length; i++)
		{
			String error = run(i + 1);
			assertTrue(error != null && error.startsWith(errors[i]), error);
		}
		// The emulator goes on after an error
		assertNull(run(0));
	}

	@Test
	void serialSendsPrintedText()
	{
		assertTrue(jni.isSerialConsoleStarted());
		assertNull(run(20));
		// Numbers as on the board; text decoded as UTF-8, a byte that isn't UTF-8 replaced
		assertEquals("FFFFFFFF 11111111 3.14 ovf -42\n\u00e9 \ufffd \ud83d\ude00", serial());
	}

	@Test
	void lcdShowsTextCursorAndCustomCharacters()
	{
		assertEquals("Keys:          \u0001\n" + " ".repeat(16), jni.getLiquidCrystalDisplayTextAdjusted());
		assertArrayEquals(new byte[] {0, 10, 0, 0, 17, 14, 0, 0}, jni.getLiquidCrystalDisplayCustomCharacter(1));
		assertNull(jni.getLiquidCrystalDisplayCustomCharacter(2));
		assertFalse(jni.getLiquidCrystalDisplayCursorVisible() || jni.getLiquidCrystalDisplayCursorBlink());

		// Row 5 is the last row; 223 is the degree sign, 9 custom character 1, 200 a blank
		assertNull(run(21));
		assertEquals("\u00b0\u0001 ", jni.getLiquidCrystalDisplayTextAdjusted().substring(17, 20));
		assertEquals(3, jni.getLiquidCrystalDisplayCursorColumn());
		assertEquals(1, jni.getLiquidCrystalDisplayCursorRow());
		assertTrue(jni.getLiquidCrystalDisplayCursorVisible() && jni.getLiquidCrystalDisplayCursorBlink());

		try
		{
			jni.setIgnoreLongDisplayLines(false);
			jni.setValidateLCDCustomChars(true);
			assertTrue(run(17).startsWith("LiquidCrystal: text too long: writing 'c' (99) at column 16 of row 0"));
			assertTrue(run(15).startsWith("LiquidCrystal: createChar(2, ...): row 0 is 0xFF, wider than five bits"));
			assertTrue(run(16).startsWith("LiquidCrystal: createChar(8, ...): the location must be 0 to 7"));

			jni.setIgnoreLongDisplayLines(true);
			jni.setValidateLCDCustomChars(false);
			assertNull(run(17));
			assertEquals("Keys:         ab", jni.getLiquidCrystalDisplayTextAdjusted().substring(0, 16));
			assertNull(run(15));
			assertArrayEquals(new byte[] {0x1F, 0, 0, 0, 0, 0, 0, 0}, jni.getLiquidCrystalDisplayCustomCharacter(2));
			assertNull(run(16));
			assertArrayEquals(jni.getLiquidCrystalDisplayCustomCharacter(1), jni.getLiquidCrystalDisplayCustomCharacter(0));
		}
		finally
		{
			jni.setIgnoreLongDisplayLines(false);
		}

		jni.init(CARD.getPath() + File.separator);
		assertNull(jni.getLiquidCrystalDisplayTextAdjusted());
		assertTrue(run(14).startsWith("LiquidCrystal: writing to the display before begin(columns, rows)"));
	}

	@Test
	void sdCardFilesAndCounters()
	{
		File unmounted = new File(SketchFixture.DATA, "jni card unmounted");
		assertNull(run(22));
		// begin, exists, available, the text, read at the end, exists, remove, exists
		assertEquals("102hi-1110", serial());
		assertEquals(3, jni.sdCardFilesOpened());
		assertEquals(0, jni.currentlyOpenSdCardFiles());
		// A copy of a closed File stays closed when another file gets its slot
		assertEquals(2, jni.bytesWrittenToSDCard());
		assertTrue(jni.isPinUsedBySDCard(10) && jni.isPinUsedBySDCard(13));
		assertFalse(jni.isPinUsedBySDCard(9));

		assertTrue(CARD.renameTo(unmounted));
		try
		{
			assertNull(run(22));
			assertEquals("000-1000", serial());
			assertEquals(3, jni.sdCardFilesOpened());
		}
		finally
		{
			assertTrue(unmounted.renameTo(CARD));
		}

		assertTrue(run(18).startsWith("SD: open(\"many.txt\"): 16 files are open already"));
		assertEquals(16, jni.currentlyOpenSdCardFiles());
		jni.init(CARD.getPath() + File.separator);
		assertEquals(0, jni.currentlyOpenSdCardFiles());
		assertEquals(0, jni.sdCardFilesOpened());
	}

	@Test
	void rtcKeepsTimeAdjustmentAndNvRam()
	{
		assertTrue(jni.rtcLoaded() && jni.rtcStarted());
		jni.init(CARD.getPath() + File.separator);
		assertFalse(jni.rtcStarted());
		// The runner sets the saved NV RAM and adjustment before setup
		jni.setRtcNvRam(0, 41);
		jni.setRtcAdjustSeconds(3600);
		assertNull(jni.setup());
		assertEquals(42, jni.getRtcNvRam(1));
		assertTrue(jni.hasMemoryBeenRead(0) && jni.hasMemoryBeenWritten(1));
		assertFalse(jni.hasMemoryBeenWritten(0) || jni.hasMemoryBeenRead(1));
		long now = System.currentTimeMillis() / 1000;
		assertEquals(now + 3600, jni.getRtcTime(), 2);

		serial();
		assertNull(run(23));
		String times = serial();
		assertTrue(times.matches("2030-01-02 03:04:0[56] 2024-02-01 13:45:07 2024-02-29 00:00:00 1709164800"), times);
		assertEquals(1893553445L - now, jni.getRtcAdjustSeconds(), 2);
		assertEquals(3, jni.getRtcHourHack());
	}

	@Test
	void watchdogCountsUntilFed()
	{
		assertEquals(2000, jni.getWatchdogLimit());
		assertEquals(50, jni.addWatchdogTime(50));
		assertEquals(100, jni.addWatchdogTime(50));
		assertNull(run(0));
		assertEquals(0, jni.addWatchdogTime(0));
		assertNull(run(25));
		assertEquals(15, jni.getWatchdogLimit());
		assertNull(run(24));
		assertEquals(-1, jni.getWatchdogLimit());
	}

	@Test
	void delayWaitsOnlyWhenSimulated()
	{
		try
		{
			jni.setSimulateDelay(true);
			long start = System.nanoTime();
			assertNull(run(26));
			assertTrue(System.nanoTime() - start >= 300_000_000L);
		}
		finally
		{
			jni.setSimulateDelay(false);
		}
		long start = System.nanoTime();
		assertNull(run(26));
		assertTrue(System.nanoTime() - start < 100_000_000L);
	}
}
