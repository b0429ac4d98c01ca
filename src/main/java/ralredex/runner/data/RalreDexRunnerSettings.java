/*
 * Holds the runner's saved view toggles (debug cursor, grid, usage, pin mode) as one lazily loaded
 * shared instance, and writes them back only when something changed. load() gets the instance from
 * SettingsUtil on the first call and adds a frame listener that marks it dirty. Each setter marks
 * it dirty only when the value actually differs. save() skips the write unless the instance is
 * dirty and clears the flag afterwards.
 */
package ralredex.runner.data;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.persistens.SettingsUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class RalreDexRunnerSettings extends AbstractSettingWithFrameDialogAndTableSettings {
	private static final long serialVersionUID = 9086389684598411749L;

	private static RalreDexRunnerSettings ralreDexRunnerSettings;
	private boolean viewDebugCursor;
	private boolean viewGrid;
	private boolean viewUsage;
	private boolean viewPinMode;
	/**
	 * Dirty flag; transient keeps it out of the serialized settings.
	 */
	private transient boolean changed;

	public static RalreDexRunnerSettings load() {
		if (ralreDexRunnerSettings == null) {
			ralreDexRunnerSettings = (RalreDexRunnerSettings) SettingsUtil.load();

			// Any frame action reported by the base class marks the settings dirty, so save()
			// writes them even when no view toggle changed.
			ralreDexRunnerSettings.addFrameActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ralreDexRunnerSettings.changed = true;
				}
			});
		}

		return ralreDexRunnerSettings;
	}

	public static void save() {
		// Goes through load() rather than the field, so calling save() before any load still gets
		// an instance.
		if (!load().changed) {
			return;
		}

		SettingsUtil.saveUsingTempFileIfChanged();

		// Cleared only after the write call returns; if it throws, the flag stays set and a later
		// save tries again.
		load().changed = false;
	}

	public boolean getViewDebugCursor() {
		return viewDebugCursor;
	}

	public void setViewDebugCursor(boolean viewDebugCursor) {
		// Equal values return early so an unchanged toggle does not mark the settings dirty; the
		// other three setters follow the same pattern.
		if (this.viewDebugCursor == viewDebugCursor) {
			return;
		}

		this.viewDebugCursor = viewDebugCursor;
		changed = true;
	}

	public boolean getViewGrid() {
		return viewGrid;
	}

	public void setViewGrid(boolean viewGrid) {
		if (this.viewGrid == viewGrid) {
			return;
		}

		this.viewGrid = viewGrid;
		changed = true;
	}

	public boolean getViewUsage() {
		return viewUsage;
	}

	public void setViewUsage(boolean viewUsage) {
		if (this.viewUsage == viewUsage) {
			return;
		}

		this.viewUsage = viewUsage;
		changed = true;
	}

	public boolean getViewPinMode() {
		return viewPinMode;
	}

	public void setViewPinMode(boolean viewPinMode) {
		if (this.viewPinMode == viewPinMode) {
			return;
		}

		this.viewPinMode = viewPinMode;
		changed = true;
	}
}
