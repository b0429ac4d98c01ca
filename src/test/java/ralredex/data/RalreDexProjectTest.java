/*
 * Saves a project holding a source, a named PWM pin, two NV RAM cells and an RTC adjustment, loads
 * it back as a new object with the same data, and then checks that saving writes the file again
 * only once a value has changed.
 */
package ralredex.data;

import static org.junit.jupiter.api.Assertions.*;

import ralredex.RalreDexConstants.PinType;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class RalreDexProjectTest
{
	@Test
	void aSavedProjectLoadsWithItsDataAndAnUnchangedOneIsNotRewritten()
	{
		File file = new File("target/projecttest/p.xml").getAbsoluteFile();
		file.getParentFile().mkdirs();
		// Clears any file left by an earlier run, so the first save starts from nothing.
		file.delete();
		RalreDexProject.projectFileName = file.getPath();
		RalreDexProject saved = RalreDexProject.ralreDexProject = new RalreDexProject();
		saved.addSourceFile("/sketch/a.cpp");
		ArduinoPin pin = new ArduinoPin(PinType.PWM, 9);
		pin.setName("Motor");
		saved.setArduinoPins(new ArduinoPin[] { pin });
		NVRamData cell = new NVRamData();
		cell.setName("Counter");
		cell.setValue(42);
		saved.setNvRamData(new NVRamData[] { new NVRamData(), cell });
		saved.setRtcAdjustSeconds(-3600);
		RalreDexProject.save();

		assertTrue(RalreDexProject.load(file.getPath(), false));
		RalreDexProject loaded = RalreDexProject.ralreDexProject;
		assertNotSame(saved, loaded);
		assertEquals(List.of("/sketch/a.cpp"), loaded.getSourceFiles());
		assertEquals(PinType.PWM, loaded.getArduinoPins()[0].getPinType());
		assertEquals(9, loaded.getArduinoPins()[0].getPinNumber());
		assertEquals("Motor", loaded.getArduinoPins()[0].getName());
		assertEquals("Counter", loaded.getNvRamData()[1].getName(-1));
		assertEquals(42, loaded.getNvRamData()[1].getValue());
		assertEquals(-3600, loaded.getRtcAdjustSeconds());

		// With the file deleted, a save that recreated it would show a rewrite: setting the
		// adjustment to the value it already has must leave the file absent.
		file.delete();
		loaded.setRtcAdjustSeconds(-3600);
		RalreDexProject.save();
		assertFalse(file.exists());
		// Changing a stored NV RAM value makes the project changed, so this save writes the file
		// again.
		loaded.getNvRamData()[1].setValue(7);
		RalreDexProject.save();
		assertTrue(file.exists());
	}
}
