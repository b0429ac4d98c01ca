/*
 * Builds the runner's menu bar: a File menu whose items reset or dispose the owning frame, and an
 * Options menu of four checkboxes bound to the current RalreDexProject. Each checkbox starts from
 * the project value. Three of them also push that value to the native interface from RalreDexJNI,
 * once at construction and again on every toggle, so the native side agrees with the project from
 * the start. On a toggle the project is written first, then read back to get the value sent to the
 * native side.
 */
package ralredex.runner.gui;

import arcommon.ui.other.MyJCheckBoxMenuItem;

import ralredex.RalreDexJNI;
import ralredex.data.RalreDexProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class RalreDexMenuBar extends JMenuBar {
	private static final long serialVersionUID = -6495133040148757725L;
	/**
	 * Frame the File items act on; the listeners reach it through the enclosing instance.
	 */
	private RalreDexRunnerFrame ralreDexRunnerFrame;

	/**
	 * Builds the File and Options menus. Each option checkbox starts from
	 * RalreDexProject.ralreDexProject, which must already be set when this runs.
	 */
	public RalreDexMenuBar(RalreDexRunnerFrame ralreDexRunnerFrame) {
		this.ralreDexRunnerFrame = ralreDexRunnerFrame;

		JMenu fileJMenu = new JMenu("File");
		add(fileJMenu);

		JMenuItem resetJMenuItem = new JMenuItem("Reset");
		fileJMenu.add(resetJMenuItem);
		resetJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RalreDexMenuBar.this.ralreDexRunnerFrame.reset();
			}
		});

		JMenuItem exitJMenuItem = new JMenuItem("Exit");
		fileJMenu.add(exitJMenuItem);
		exitJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exit only disposes the frame; any further shutdown depends on what the frame
				// does when disposed.
				RalreDexMenuBar.this.ralreDexRunnerFrame.dispose();
			}
		});

		// options
		JMenu optionsJMenu = new JMenu("Options");
		add(optionsJMenu);

		// Pause at startup
		final MyJCheckBoxMenuItem pauseAtStartupJMenuItem = new MyJCheckBoxMenuItem("Pause at startup");
		optionsJMenu.add(pauseAtStartupJMenuItem);
		// Pause at startup is stored in the project only; unlike the other three options, nothing
		// is sent to the native side, either here or on toggle.
		pauseAtStartupJMenuItem.setSelected(RalreDexProject.ralreDexProject.getPause());
		pauseAtStartupJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RalreDexProject.ralreDexProject.setPause(pauseAtStartupJMenuItem.isSelected());
			}
		});

		// Simulate delay
		final MyJCheckBoxMenuItem simulateDelayJMenuItem = new MyJCheckBoxMenuItem("Simulate delay");
		optionsJMenu.add(simulateDelayJMenuItem);
		simulateDelayJMenuItem.setSelected(RalreDexProject.ralreDexProject.getSimulateDelay());
		// Pushed once now so the native side starts with the saved project value instead of
		// waiting for the first click.
		RalreDexJNI.getInterface().setSimulateDelay(RalreDexProject.ralreDexProject.getSimulateDelay());
		simulateDelayJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RalreDexProject.ralreDexProject.setSimulateDelay(simulateDelayJMenuItem.isSelected());
				// The value is read back from the project rather than from the checkbox, so the
				// native side gets whatever the project setter stored.
				RalreDexJNI.getInterface().setSimulateDelay(RalreDexProject.ralreDexProject.getSimulateDelay());
			}
		});

		// LCD-print-length
		final MyJCheckBoxMenuItem validateLCDPrintLengthJMenuItem = new MyJCheckBoxMenuItem("Validate Liquid Crystal Display (LCD) print length");
		optionsJMenu.add(validateLCDPrintLengthJMenuItem);
		validateLCDPrintLengthJMenuItem.setSelected(RalreDexProject.ralreDexProject.getValidateLCDPrintLength());
		// Inverted because the native flag means ignore long lines: a checked box sends
		// setIgnoreLongDisplayLines(false), an unchecked one sends true.
		RalreDexJNI.getInterface().setIgnoreLongDisplayLines(!RalreDexProject.ralreDexProject.getValidateLCDPrintLength());
		validateLCDPrintLengthJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RalreDexProject.ralreDexProject.setValidateLCDPrintLength(validateLCDPrintLengthJMenuItem.isSelected());
				RalreDexJNI.getInterface().setIgnoreLongDisplayLines(!RalreDexProject.ralreDexProject.getValidateLCDPrintLength());
			}
		});

		// LCD-custom-chars
		final MyJCheckBoxMenuItem validateLCDCustomCharsJMenuItem = new MyJCheckBoxMenuItem("Validate Liquid Crystal Display (LCD) custom chars");
		optionsJMenu.add(validateLCDCustomCharsJMenuItem);
		validateLCDCustomCharsJMenuItem.setSelected(RalreDexProject.ralreDexProject.getValidateLCDCustomChars());
		// Same pattern as Simulate delay, sent without inversion.
		RalreDexJNI.getInterface().setValidateLCDCustomChars(RalreDexProject.ralreDexProject.getValidateLCDCustomChars());
		validateLCDCustomCharsJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RalreDexProject.ralreDexProject.setValidateLCDCustomChars(validateLCDCustomCharsJMenuItem.isSelected());
				RalreDexJNI.getInterface().setValidateLCDCustomChars(RalreDexProject.ralreDexProject.getValidateLCDCustomChars());
			}
		});
	}
}
