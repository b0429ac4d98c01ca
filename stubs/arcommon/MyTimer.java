// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * One shared Swing timer ticking every 100 ms. Each listener is fired on the event thread every
 * given number of ticks. Use it from the event thread.
 */
public class MyTimer {
	private static final int TICK_MILLISECONDS = 100;

	/** Per listener: its number of ticks and the ticks left until it fires next. */
	private static final Map<ActionListener, int[]> listeners = new LinkedHashMap<ActionListener, int[]>();
	private static Timer timer;

	public static void addActionListener(int ticks, ActionListener actionListener) {
		listeners.put(actionListener, new int[] { ticks, ticks });
		if (timer == null) {
			timer = new Timer(TICK_MILLISECONDS, MyTimer::tick);
			timer.start();
		}
	}

	public static void removeActionListener(ActionListener actionListener) {
		listeners.remove(actionListener);
		if (listeners.isEmpty() && timer != null) {
			timer.stop();
			timer = null;
		}
	}

	private static void tick(ActionEvent actionEvent) {
		// Once the application has no window left the ticks are of no use, and they would keep
		// AWT, and so the program, from ending.
		if (timer != null && Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable)) {
			listeners.clear();
			timer.stop();
			timer = null;
			return;
		}
		for (Map.Entry<ActionListener, int[]> entry : new ArrayList<Map.Entry<ActionListener, int[]>>(listeners.entrySet())) {
			int[] ticks = entry.getValue();
			if (--ticks[1] <= 0) {
				ticks[1] = ticks[0];
				entry.getKey().actionPerformed(actionEvent);
			}
		}
	}
}
