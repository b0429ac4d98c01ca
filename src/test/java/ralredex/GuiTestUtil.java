package ralredex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the programs' windows and dialogs in the tests the way a user would, by finding the
 * showing components and pressing them on the event thread.
 */
public class GuiTestUtil
{
	public static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("Timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	public static <T extends Component> T find(Class<T> type, Predicate<T> predicate)
	{
		for (Window window : Window.getWindows())
		{
			if (window.isShowing())
			{
				T found = find(window, type, predicate);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> predicate)
	{
		if (type.isInstance(component) && component.isShowing() && predicate.test(type.cast(component)))
		{
			return type.cast(component);
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				T found = find(child, type, predicate);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	public static <T extends Component> T waitFind(Class<T> type, Predicate<T> predicate)
	{
		Object[] found = new Object[1];
		waitFor(type.getSimpleName(), () -> (found[0] = find(type, predicate)) != null);
		return type.cast(found[0]);
	}

	/** Waits for a showing, enabled button with the text and presses it. */
	public static void click(String text)
	{
		AbstractButton button = waitFind(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
		onEdt(button::doClick);
	}

	/** Like click, but returns at once: for buttons that open a modal dialog. */
	public static void clickLater(String text)
	{
		AbstractButton button = waitFind(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for an option pane whose message contains the text; returns its message. */
	public static String waitMessage(String text)
	{
		JOptionPane pane = waitFind(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
		return String.valueOf(pane.getMessage());
	}

	/** Waits for a file chooser and approves the file. */
	public static void chooseFile(File file)
	{
		JFileChooser chooser = waitFind(JFileChooser.class, c -> true);
		onEdt(() ->
		{
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	public static void onEdt(Runnable runnable)
	{
		try
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
