package ralredex;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static ralredex.GuiTestUtil.*;

import arcommon.ApplicationUtil;

import ralredex.data.RalreDexProject;
import ralredex.runner.gui.ArduinoPinJPanel;
import ralredex.runner.gui.RalreDexRunnerFrame;
import ralredex.runner.gui.RalreDexRunnerMain;
import ralredex.util.BuildUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSlider;

/**
 * The integration tests' sketch (src/test/resources/sketches/Board.cpp): builds it with BuildUtil
 * into the data folder's library, which a JVM can load only once, and starts the runner on it in
 * this JVM. Failsafe gives every IT class a JVM of its own.
 */
public class SketchFixture
{
	public static final String DATA = ApplicationUtil.USER_DATA_PATH;
	public static final File SKETCH = new File("src/test/resources/sketches/Board.cpp").getAbsoluteFile();

	/** Makes a new project listing the source current, under the file name (not saved yet). */
	public static RalreDexProject project(String fileName, File source)
	{
		RalreDexProject.projectFileName = fileName;
		RalreDexProject.ralreDexProject = new RalreDexProject();
		RalreDexProject.ralreDexProject.addSourceFile(source.getAbsolutePath());
		return RalreDexProject.ralreDexProject;
	}

	/** A new project Board.xml in the data folder with the sketch, built into the library. */
	public static RalreDexProject build()
	{
		RalreDexProject project = project(DATA + "Board.xml", SKETCH);
		StringBuilder log = new StringBuilder();
		assertTrue(BuildUtil.createLibrary(false, log), log::toString);
		return project;
	}

	/** Saves the project and starts the runner on it as Run... does, with no runner settings. */
	public static RalreDexRunnerFrame startRunner()
	{
		RalreDexProject.save();
		new File(DATA + "RalreDexRunnerSettings.xml").delete();
		System.setProperty("RalreDexProjectFileName", RalreDexProject.projectFileName);
		Thread main = new Thread(() -> RalreDexRunnerMain.main(new String[0]), "runner main");
		main.setDaemon(true);
		main.start();
		return waitFind(RalreDexRunnerFrame.class, frame -> true);
	}

	/** The showing pin panel with the name. */
	public static ArduinoPinJPanel pin(String name)
	{
		return waitFind(ArduinoPinJPanel.class, pin -> ((JLabel) pin.getComponent(0)).getText().equals(name));
	}

	/** The pin's value, usage and mode text (the panel holds name, LOW, HIGH, slider, this label). */
	public static String state(ArduinoPinJPanel pin)
	{
		return ((JLabel) pin.getComponent(4)).getText();
	}

	public static JSlider slider(ArduinoPinJPanel pin)
	{
		return (JSlider) pin.getComponent(3);
	}

	/** Moves the slider of the analog input A5, which picks what the sketch's loop does. */
	public static void command(int value)
	{
		JSlider slider = slider(pin("Analog input pin 5"));
		onEdt(() -> slider.setValue(value));
	}

	/** The button with the text in the container. */
	public static AbstractButton button(Container parent, String text)
	{
		return waitFind(AbstractButton.class, button -> button.getParent() == parent && text.equals(button.getText()));
	}

	/** The component after the one in their container, e.g. the Reset button beside a label. */
	public static Component next(Component component)
	{
		List<Component> siblings = Arrays.asList(component.getParent().getComponents());
		return siblings.get(siblings.indexOf(component) + 1);
	}

	/** Waits for a label starting with the text and returns its text. */
	public static String label(String start)
	{
		return waitFind(JLabel.class, label -> label.getText() != null && label.getText().startsWith(start)).getText();
	}

	/** Chooses the item of the runner's menus. */
	public static void menu(String text)
	{
		JMenuBar bar = waitFind(JMenuBar.class, b -> true);
		for (int i = 0; i < bar.getMenuCount(); i++)
		{
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
			{
				JMenuItem item = bar.getMenu(i).getItem(j);
				if (item.getText().equals(text))
				{
					onEdt(item::doClick);
					return;
				}
			}
		}
		throw new AssertionError("No menu item " + text);
	}
}
