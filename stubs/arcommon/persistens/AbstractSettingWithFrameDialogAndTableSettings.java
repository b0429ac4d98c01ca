// A small replacement, written for this project, of the outside library arcommon.
package arcommon.persistens;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the settings classes: keeps window bounds by window class name and table settings by
 * table id. The settings are stored with XStream, which runs no constructor or field initializer
 * on load and skips transient fields, so the collections are created when first needed.
 */
public abstract class AbstractSettingWithFrameDialogAndTableSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private static String[] validTableSettingsIds;

	/** x, y, width and height by window class name. */
	private Map<String, int[]> windowBounds;
	private Map<String, MyJTableSettings> tableSettings;
	private transient List<ActionListener> frameActionListeners;

	/**
	 * Once set, only these table ids may be used.
	 */
	public static void setValidTableSettingsIds(String[] ids) {
		validTableSettingsIds = ids;
	}

	/**
	 * The listeners are told when stored window bounds or column widths change.
	 */
	public void addFrameActionListener(ActionListener actionListener) {
		if (frameActionListeners == null) {
			frameActionListeners = new ArrayList<ActionListener>();
		}
		frameActionListeners.add(actionListener);
	}

	/**
	 * Null when no bounds are stored for the window.
	 */
	public Rectangle getWindowBounds(String windowName) {
		int[] bounds = windowBounds == null ? null : windowBounds.get(windowName);
		return bounds == null ? null : new Rectangle(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public void setWindowBounds(String windowName, Rectangle rectangle) {
		if (windowBounds == null) {
			windowBounds = new HashMap<String, int[]>();
		}
		int[] bounds = { rectangle.x, rectangle.y, rectangle.width, rectangle.height };
		if (!Arrays.equals(bounds, windowBounds.put(windowName, bounds))) {
			fireFrameAction();
		}
	}

	/**
	 * Null when no settings are stored for the table.
	 */
	public MyJTableSettings getTableSettings(String tableId) {
		checkTableId(tableId);
		return tableSettings == null ? null : tableSettings.get(tableId);
	}

	public void setTableSettings(String tableId, MyJTableSettings settings) {
		checkTableId(tableId);
		if (tableSettings == null) {
			tableSettings = new HashMap<String, MyJTableSettings>();
		}
		MyJTableSettings old = tableSettings.put(tableId, settings);
		if (old == null || !Arrays.equals(old.getColumnWidths(), settings.getColumnWidths())) {
			fireFrameAction();
		}
	}

	private static void checkTableId(String tableId) {
		if (validTableSettingsIds != null && !Arrays.asList(validTableSettingsIds).contains(tableId)) {
			throw new IllegalArgumentException("Unknown table settings id \"" + tableId + "\"");
		}
	}

	private void fireFrameAction() {
		if (frameActionListeners == null) {
			return;
		}
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "frame");
		for (ActionListener actionListener : new ArrayList<ActionListener>(frameActionListeners)) {
			actionListener.actionPerformed(event);
		}
	}
}
