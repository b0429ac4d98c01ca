/*
 * Runs a sketch emulator inside a Swing window and lets the user drive its inputs. The window
 * holds an LCD panel with keypad buttons, one row per project pin, and readouts for NV RAM, RTC,
 * watchdog, SD card and the serial log, plus run controls. The constructor builds the components,
 * pushes stored pin values into the emulator with loadPinValues, lays out the pins with updatePins
 * and then starts the poll thread. Pin order and visibility live in the shared project's pin
 * array, and arduinoPinJPanels is kept index-aligned with it. Closing the window through dispose
 * stops polling, saves the RTC adjustment into the project, clears the run flag and shuts the
 * runner down.
 */
package ralredex.runner.gui;

import arcommon.ApplicationUtil;
import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.MyThread;
import arcommon.Util;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractSettingsJFrame;

import ralredex.RalreDexConstants;
import ralredex.RalreDexConstants.LedColor;
import ralredex.RalreDexConstants.PinType;
import ralredex.RalreDexJNI;
import ralredex.InitRtc;
import ralredex.data.RalreDexProject;
import ralredex.data.ArduinoPin;
import ralredex.data.ArduinoPin.ViewType;
import ralredex.data.NVRamData;
import ralredex.runner.data.RalreDexRunnerSettings;
import ralredex.runner.gui.RalreDexRunnerGlassPane.CursorType;
import ralredex.runner.gui.RalreDexRunnerMain.ExecutionState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main runner window. A daemon thread calls updateGui about every 50 ms. It reads emulator state
 * through RalreDexJNI and compares it with the last* fields. Swing changes are posted with
 * invokeLater only when a value differs.
 */
public class RalreDexRunnerFrame extends AbstractSettingsJFrame
{
	private static final long serialVersionUID = -1941178262822854361L;

	/**
	 * Set only by reset, just before the window is disposed; nothing in this class clears it
	 * again.
	 */
	public static boolean restart = false;

	private JTextArea liquidCrystalDisplayJTextArea;
	private JPanel liquidCrystalDisplayTopPanel, liquidCrystalDisplayButtonPanel;
	/**
	 * Set by the first poll that returns LCD text and never cleared; autoconfigure uses it to
	 * decide whether the default LCD button pin becomes the keypad pin.
	 */
	private boolean liquidCrystalDisplayFound;
	/**
	 * updatePins clears this, so the next poll pushes BUTTON_NONE to whichever pin is now the LCD
	 * button pin.
	 */
	private boolean liquidCrystalDisplayDefaultValuesSet = false;
	/**
	 * Starts null, so the first non-null LCD text always counts as a change.
	 */
	private String lastLiquidCrystalDisplayText;
	private JButton lcdSelectButton, lcdLeftButton, lcdUpButton, lcdDownButton, lcdRightButton;
	private RalreDexRunnerGlassPane ralreDexRunnerGlassPane;
	private MyThread updateGuiMyThread;

	private NVRamTablePanel nvRamTablePanel;

	private JPanel pinsPanel;
	/**
	 * Indexed like the project's pin array; movePin swaps entries in both arrays together, so
	 * panel i always shows pin i.
	 */
	private ArduinoPinJPanel arduinoPinJPanels[];
	/**
	 * Bound to positions, not to pins: each button's listener captures its index, and updatePins
	 * hands the buttons at index i to whichever panel sits there now.
	 */
	private JButton upButtons[], downButtons[];

	private JLabel loopCountJLabel;
	/**
	 * Copies of the runner's static timing counters from the last poll; -1 in a time field means
	 * no value and leaves that part out of the label.
	 */
	private long lastLoopCount, lastSetupTime, lastLoopTime, lastMaxLoopTime;
	private JButton resetMaxLoopTimeJButton;

	private JLabel rtcJLabel;
	/**
	 * Starts false, so the NV RAM table and RTC label appear on the first poll where the emulator
	 * reports the RTC as started.
	 */
	private boolean lastRtcStarted;
	/**
	 * The value from getRtcTime, which the label treats as seconds.
	 */
	private long lastRtcState;

	private JLabel watchdogJLabel;
	private int lastWatchdogState;
	/**
	 * Highest watchdog state seen while polling. The reset button sets it to -1, which hides the
	 * max in the label and hides the button itself until a later poll raises the value again.
	 */
	private int maxWatchdogState;
	private int lastMaxWatchdogState;
	/**
	 * Starts at 0, so a limit of -1 on the first poll still counts as a change and the label gets
	 * hidden.
	 */
	private int lastWatchdogLimit;
	private JButton resetMaxWatchdogStateJButton;
	/**
	 * watchdogTimeout is set by the poll thread once the state passes the limit and is never
	 * cleared; lastWatchdogTimeout is its copy for the execution-state check.
	 */
	private boolean watchdogTimeout, lastWatchdogTimeout;

	private JLabel sdCardJLabel;
	/**
	 * All three start at 0, so the SD card label stays hidden until one of the emulator's counters
	 * returns something else.
	 */
	private int lastSdCardFilesOpened;
	private int lastCurrentlyOpenSdCardFiles;
	private int lastBytesWrittenSDCard;

	private MyJTextArea logMyJTextArea;
	/**
	 * Latches true the first time the emulator reports a started serial console; from then on the
	 * log area is visible and drained on every poll.
	 */
	private boolean serialHasBeenOpened;

	private JButton showPinButton;

	private JButton pauseRunButton;
	/**
	 * lastPause and lastStep are seeded in the constructor to the opposite of the current flags,
	 * so the first poll always posts both button texts.
	 */
	private boolean lastPause;

	private JButton stepButton;
	private boolean lastStep;

	private JButton mountUnmountSdCardButton;

	private JLabel executionStateJLabel;
	/**
	 * Starts null, so the first poll always posts the execution state text.
	 */
	private ExecutionState lastExecutionState;
	/**
	 * Allows at most one exception dialog per window, even when both a setup and a loop exception
	 * are set.
	 */
	private boolean errorShown;

	public RalreDexRunnerFrame()
	{
		// The title carries the project file name, read from the project's static field.
		super(RalreDexRunnerMain.APPLICATION_NAME + " (" + RalreDexProject.projectFileName + ")");

		setJMenuBar(new RalreDexMenuBar(this));

		getContentPane().setLayout(new BorderLayout());

		JPanel northJPanel = new JPanel();
		getContentPane().add(northJPanel, BorderLayout.NORTH);
		northJPanel.setLayout(new BorderLayout());

		// Holds the debug and grid checkboxes, the LCD text and the keypad; it stays hidden until
		// updateGui first reads LCD text.
		liquidCrystalDisplayTopPanel = new JPanel();
		northJPanel.add(liquidCrystalDisplayTopPanel, BorderLayout.CENTER);
		liquidCrystalDisplayTopPanel.setLayout(new BorderLayout());
		liquidCrystalDisplayTopPanel.setVisible(false);

		JPanel jPanel;
		JButton jButton;

		jPanel = new JPanel();
		liquidCrystalDisplayTopPanel.add(jPanel, BorderLayout.NORTH);

		final JCheckBox debugCursorJCheckBox = new JCheckBox("Debug cursor");
		jPanel.add(debugCursorJCheckBox);
		debugCursorJCheckBox.setSelected(RalreDexRunnerSettings.load().getViewDebugCursor());
		debugCursorJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// getSelectedObjects returns null exactly when the box is unselected. The setting
				// is only saved here; updateGui reads it on every poll when it picks the cursor
				// type, so the change shows within one poll while the LCD cursor is hidden.
				boolean selected = debugCursorJCheckBox.getSelectedObjects() != null;
				RalreDexRunnerSettings.load().setViewDebugCursor(selected);
			}
		});

		final JCheckBox gridJCheckBox = new JCheckBox("Grid");
		jPanel.add(gridJCheckBox);
		gridJCheckBox.setSelected(RalreDexRunnerSettings.load().getViewGrid());
		gridJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				boolean selected = gridJCheckBox.getSelectedObjects() != null;
				RalreDexRunnerSettings.load().setViewGrid(selected);
				// The grid is pushed to the glass pane at once as well as saved.
				ralreDexRunnerGlassPane.setViewGrid(selected);
			}
		});

		jPanel = new JPanel();
		liquidCrystalDisplayTopPanel.add(jPanel, BorderLayout.CENTER);

		liquidCrystalDisplayJTextArea = new JTextArea();
		jPanel.add(liquidCrystalDisplayJTextArea);
		liquidCrystalDisplayJTextArea.setEditable(false);
		liquidCrystalDisplayJTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));

		// The glass pane is given the LCD text area and installed over the whole root pane.
		// updateGui feeds it the cursor position, the cursor type and the custom-character text.
		ralreDexRunnerGlassPane = new RalreDexRunnerGlassPane(liquidCrystalDisplayJTextArea);
		getRootPane().setGlassPane(ralreDexRunnerGlassPane);
		ralreDexRunnerGlassPane.setVisible(true);
		ralreDexRunnerGlassPane.setViewGrid(RalreDexRunnerSettings.load().getViewGrid());

		liquidCrystalDisplayButtonPanel = new JPanel();
		liquidCrystalDisplayTopPanel.add(liquidCrystalDisplayButtonPanel, BorderLayout.SOUTH);

		lcdSelectButton = new JButton("Select");
		liquidCrystalDisplayButtonPanel.add(lcdSelectButton);
		// This listens on the button model rather than for actions, so the value holds while the
		// button is armed. It returns to BUTTON_NONE when the button is released or the mouse leaves
		// it. Each LCD button gives its own analog reading on the LCD button pin.
		lcdSelectButton.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				if (lcdSelectButton.getModel().isArmed()) {
					setButtonPressedValue(RalreDexConstants.BUTTON_SELECT);
				} else {
					setButtonPressedValue(RalreDexConstants.BUTTON_NONE);
				}
			}
		});

		lcdLeftButton = new JButton("Left");
		liquidCrystalDisplayButtonPanel.add(lcdLeftButton);
		lcdLeftButton.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				if (lcdLeftButton.getModel().isArmed()) {
					setButtonPressedValue(RalreDexConstants.BUTTON_LEFT);
				} else {
					setButtonPressedValue(RalreDexConstants.BUTTON_NONE);
				}
			}
		});

		// Up and Down share a two-row sub panel, so they stack between Left and Right.
		jPanel = new JPanel();
		liquidCrystalDisplayButtonPanel.add(jPanel);
		jPanel.setLayout(new GridLayout(2, 1));
		lcdUpButton = new JButton("Up");
		jPanel.add(lcdUpButton);
		lcdUpButton.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				if (lcdUpButton.getModel().isArmed()) {
					setButtonPressedValue(RalreDexConstants.BUTTON_UP);
				} else {
					setButtonPressedValue(RalreDexConstants.BUTTON_NONE);
				}
			}
		});

		lcdDownButton = new JButton("Down");
		jPanel.add(lcdDownButton);
		lcdDownButton.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				if (lcdDownButton.getModel().isArmed()) {
					setButtonPressedValue(RalreDexConstants.BUTTON_DOWN);
				} else {
					setButtonPressedValue(RalreDexConstants.BUTTON_NONE);
				}
			}
		});

		lcdRightButton = new JButton("Right");
		liquidCrystalDisplayButtonPanel.add(lcdRightButton);
		lcdRightButton.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				if (lcdRightButton.getModel().isArmed()) {
					setButtonPressedValue(RalreDexConstants.BUTTON_RIGHT);
				} else {
					setButtonPressedValue(RalreDexConstants.BUTTON_NONE);
				}
			}
		});

		// Goes through reset(), which disposes this window with the restart flag set.
		jButton = new JButton("Reset");
		liquidCrystalDisplayButtonPanel.add(jButton);
		jButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				reset();
			}
		});

		// Hidden until the emulator's RTC reports started.
		nvRamTablePanel = new NVRamTablePanel();
		northJPanel.add(nvRamTablePanel, BorderLayout.EAST);
		nvRamTablePanel.setVisible(false);
		nvRamTablePanel.setPreferredSize(new Dimension(400, 100));

		JScrollPane pinsJScrollPane = new JScrollPane();
		getContentPane().add(pinsJScrollPane, BorderLayout.CENTER);
		pinsPanel = new JPanel();
		pinsJScrollPane.setViewportView(pinsPanel);

		// Provisional layout with a row per pin; updatePins at the end of the constructor replaces
		// it with one sized to the visible pins.
		pinsPanel.setLayout(new GridLayout(RalreDexProject.ralreDexProject.getArduinoPins().length, 1));

		arduinoPinJPanels = new ArduinoPinJPanel[RalreDexProject.ralreDexProject.getArduinoPins().length];
		upButtons = new JButton[arduinoPinJPanels.length];
		downButtons = new JButton[arduinoPinJPanels.length];

		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex];
			arduinoPinJPanels[pinIndex] = new ArduinoPinJPanel(this, arduinoPin);

			// The listeners capture the index, not the pin, so a button always moves whatever pin
			// is currently at this position.
			final int pinIndexFinal = pinIndex;
			upButtons[pinIndex] = new JButton("^");
			upButtons[pinIndex].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					movePin(pinIndexFinal, -1);
				}
			});

			downButtons[pinIndex] = new JButton("v");
			downButtons[pinIndex].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					movePin(pinIndexFinal, 1);
				}
			});
		}

		JPanel southJPanel = new JPanel();
		getContentPane().add(southJPanel, BorderLayout.SOUTH);
		southJPanel.setLayout(new BorderLayout());
		jPanel = new JPanel();
		southJPanel.add(jPanel, BorderLayout.NORTH);
		jPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		loopCountJLabel = new JLabel("Loop count: -1");
		jPanel.add(loopCountJLabel);

		resetMaxLoopTimeJButton = new JButton("Reset");
		jPanel.add(resetMaxLoopTimeJButton);
		resetMaxLoopTimeJButton.setVisible(false);
		resetMaxLoopTimeJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Writes the runner's static max. The next poll sees -1 differ from
				// lastMaxLoopTime, drops "Max" from the label and hides this button.
				RalreDexRunnerMain.maxLoopTime = -1;
			}
		});

		rtcJLabel = new JLabel("........");
		jPanel.add(rtcJLabel);
		rtcJLabel.setVisible(false);

		watchdogJLabel = new JLabel("........");
		jPanel.add(watchdogJLabel);
		watchdogJLabel.setVisible(false);

		resetMaxWatchdogStateJButton = new JButton("Reset");
		jPanel.add(resetMaxWatchdogStateJButton);
		resetMaxWatchdogStateJButton.setVisible(false);
		resetMaxWatchdogStateJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Written on the event thread and read by the poll thread. The next poll in SETUP
				// or LOOP replaces -1 with max(state, -1); for example, a state of 12 brings back
				// "Max: 12".
				maxWatchdogState = -1;
			}
		});

		sdCardJLabel = new JLabel("........");
		jPanel.add(sdCardJLabel);
		sdCardJLabel.setVisible(false);

		logMyJTextArea = new MyJTextArea();
		southJPanel.add(logMyJTextArea, BorderLayout.CENTER);
		logMyJTextArea.setPreferredSize(new Dimension(400, 100));
		logMyJTextArea.setEditable(false);
		logMyJTextArea.setVisible(false);

		jPanel = new JPanel();
		southJPanel.add(jPanel, BorderLayout.SOUTH);
		// The buttons and the execution state wrap to a second row when the window is too narrow.
		GUIUtil.makePanelChangeSizeOnTooManyComponents(jPanel);

		showPinButton = new JButton("Show pin...");
		jPanel.add(showPinButton);
		showPinButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				showPin();
			}
		});

		jButton = new JButton("Autoconfigure");
		jPanel.add(jButton);
		jButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				autoconfigure();
			}
		});

		jButton = new JButton("Resize");
		jPanel.add(jButton);
		jButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				resizePins();
			}
		});

		jButton = new JButton("Reset used");
		jPanel.add(jButton);
		jButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Clears the emulator's used flags, which autoconfigure reads when it decides what
				// to show.
				RalreDexJNI.getInterface().resetUsed();
			}
		});

		pauseRunButton = new JButton("Pause");
		jPanel.add(pauseRunButton);
		pauseRunButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Sets the button text here too, so it changes at once instead of at the next poll;
				// updateGui itself runs only on the poll thread.
				RalreDexRunnerMain.pause = !RalreDexRunnerMain.pause;
				pauseRunButton.setText(RalreDexRunnerMain.pause ? "Run" : "Pause");
			}
		});

		stepButton = new JButton("Step");
		jPanel.add(stepButton);
		stepButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Only sets the runner's flag; the button text changes when the poll thread sees
				// the new value.
				RalreDexRunnerMain.step = true;
			}
		});

		mountUnmountSdCardButton = new JButton("------");
		jPanel.add(mountUnmountSdCardButton);
		// Sets the initial text from whether the mounted SD card folder exists on disk.
		updateSdCardMountState();
		mountUnmountSdCardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				toggleSdCardMount();
			}
		});

		final JCheckBox viewUsageJCheckBox = new JCheckBox("View usage");
		jPanel.add(viewUsageJCheckBox);
		viewUsageJCheckBox.setSelected(RalreDexRunnerSettings.load().getViewUsage());
		viewUsageJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				RalreDexRunnerSettings.load().setViewUsage(viewUsageJCheckBox.isSelected());
				// Rebuilds every pin row after saving the setting.
				updatePins();
			}
		});

		final JCheckBox viewPinModeJCheckBox = new JCheckBox("View pin mode");
		jPanel.add(viewPinModeJCheckBox);
		viewPinModeJCheckBox.setSelected(RalreDexRunnerSettings.load().getViewPinMode());
		viewPinModeJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				RalreDexRunnerSettings.load().setViewPinMode(viewPinModeJCheckBox.isSelected());
				updatePins();
			}
		});

		if (ApplicationUtil.DEVELOPMENT_MODE) {
			jButton = new JButton("Test");
			jPanel.add(jButton);
			jButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					// Development-only test: it prints the bytes the emulator holds for custom
					// character 2, then marks every pin as a visible green LED that is not the
					// keypad pin.
					byte values[] = RalreDexJNI.getInterface().getLiquidCrystalDisplayCustomCharacter(2);
					System.out.println(Arrays.toString(values));

					for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
						ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex];
						arduinoPin.setLcdButton(false);
						arduinoPin.setLedVisible(true);
						arduinoPin.setLedColor(LedColor.GREEN);
					}
					updatePins();
				}
			});
		}

		executionStateJLabel = new JLabel("----- NOT STARTED -------------");
		jPanel.add(executionStateJLabel);

		// The emulator gets the project's stored input values before the poll thread starts, so
		// the first poll already runs against them.
		loadPinValues();

		updatePins();

		lastPause = !RalreDexRunnerMain.pause;
		lastStep = !RalreDexRunnerMain.step;

		// Each doLoop pass polls once and then sleeps GUI_UPDATE_THREAD_SLEEP. The thread runs
		// until updateGui or dispose calls requestToStop.
		updateGuiMyThread = new MyThread("Update gui thread") {
			@Override
			protected void doLoop() {
				updateGui();
				Util.sleep(RalreDexConstants.GUI_UPDATE_THREAD_SLEEP);
			}
		};
		// As a daemon thread it does not keep the JVM alive once the other threads end.
		updateGuiMyThread.setDaemon(true);
		updateGuiMyThread.start();

		setPreferredSize(new Dimension(1100, 800));
	}

	/**
	 * Enabled only when the project file name contains the given string; the fields below drive a
	 * scripted two-step write to analog pin 6 during setup.
	 */
	private boolean hackActive = RalreDexProject.projectFileName.contains("Boiler_Control.xml");
	private int hackCounter = 0;
	private int hackState = 0;
	private int hackNextLimit = 44;
	private boolean hackWhich = true;
	private int v1 = 122;
	private int v2 = 360;

	/**
	 * Runs on the update thread every poll. Emulator reads happen here, while components are touched
	 * only inside invokeLater runnables. Those runnables read the last* fields when they run, so a
	 * label can show a newer value than the one that queued it.
	 */
	private void updateGui()
	{
		// Counts polls while the sketch is in SETUP. After 45 such polls (counter 45 > 44), state
		// 0 writes v2 to analog pin 6 (v1 if hackWhich were false) and lowers the limit to 7.
		// Eight polls later, state 1 writes the other value. hackState is then 2, so later polls
		// only count. Each write is also appended to the log text.
		if (hackActive) {
			if (RalreDexRunnerMain.currentState == ExecutionState.SETUP) {
				hackCounter++;
				if (hackCounter > hackNextLimit) {
					hackCounter = 0;
					switch (hackState++) {
						case 0:
							int v = hackWhich ? v2 : v1;
							logMyJTextArea.setText(logMyJTextArea.getText() + "setAnalogReadValue(6, " + v + ")\n");
							RalreDexJNI.getInterface().setAnalogReadValue(6, v);
							hackNextLimit = 7;
							break;
						case 1:
							v = hackWhich ? v1 : v2;
							logMyJTextArea.setText(logMyJTextArea.getText() + "setAnalogReadValue(6, " + v + ")\n");
							RalreDexJNI.getInterface().setAnalogReadValue(6, v);
							break;
						default:
							break;
					}
				}
			}
		}

		// A null result means there is no LCD text; the whole LCD section, including the keypad
		// default, is then skipped.
		final String liquidCrystalDisplayText = RalreDexJNI.getInterface().getLiquidCrystalDisplayTextAdjusted();
		if (liquidCrystalDisplayText != null) {
			// Set default values
			if (!liquidCrystalDisplayDefaultValuesSet) {
				liquidCrystalDisplayDefaultValuesSet = true;
				// On the first LCD text after construction or after updatePins, the keypad pin
				// gets BUTTON_NONE until a button is pressed.
				setButtonPressedValue(RalreDexConstants.BUTTON_NONE);

				if (!liquidCrystalDisplayFound) {
					liquidCrystalDisplayFound = true;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							liquidCrystalDisplayTopPanel.setVisible(true);
						}
					});
				}
			}

			if (!liquidCrystalDisplayText.equals(lastLiquidCrystalDisplayText)) {
				lastLiquidCrystalDisplayText = liquidCrystalDisplayText;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Each replaceAll swaps one character for one space, so both strings keep
						// the LCD text's length and their columns line up. The text area shows
						// codes 0x00 to 0x07 as blanks, while the glass pane receives only the
						// characters in 0x00 to 0x19, with everything else blanked.
						String text = liquidCrystalDisplayText.replaceAll("[\\x00-\\x07]", " ");
						liquidCrystalDisplayJTextArea.setText(text);
						
						text = liquidCrystalDisplayText.replaceAll("[^\\x00-\\x19]", " ");
						ralreDexRunnerGlassPane.setCustomCharacterText(text);
					}
				});
			}

			// Compared with the glass pane's current value rather than a last* field, so a
			// runnable may be posted again on each poll until an earlier one has been applied.
			final int liquidCrystalDisplayCursorColumn = RalreDexJNI.getInterface().getLiquidCrystalDisplayCursorColumn();
			if (ralreDexRunnerGlassPane.getCursorColumn() != liquidCrystalDisplayCursorColumn) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ralreDexRunnerGlassPane.setCursorColumn(liquidCrystalDisplayCursorColumn);
					}
				});
			}
			final int liquidCrystalDisplayCursorRow = RalreDexJNI.getInterface().getLiquidCrystalDisplayCursorRow();
			if (ralreDexRunnerGlassPane.getCursorRow() != liquidCrystalDisplayCursorRow) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ralreDexRunnerGlassPane.setCursorRow(liquidCrystalDisplayCursorRow);
					}
				});
			}

			// Cursor
			boolean liquidCrystalDisplayCursorVisible = RalreDexJNI.getInterface().getLiquidCrystalDisplayCursorVisible();
			boolean liquidCrystalDisplayCursorBlink = RalreDexJNI.getInterface().getLiquidCrystalDisplayCursorBlink();
			final CursorType newCursorType;
			// A hidden cursor gives DEBUG when the debug-cursor setting is on and NOT_VISIBLE
			// otherwise. A visible cursor gives BLINK when it blinks and NORMAL otherwise.
			if (!liquidCrystalDisplayCursorVisible) {
				if (RalreDexRunnerSettings.load().getViewDebugCursor()) {
					newCursorType = CursorType.DEBUG;
				} else {
					newCursorType = CursorType.NOT_VISIBLE;
				}
			} else if (liquidCrystalDisplayCursorBlink) {
				newCursorType = CursorType.BLINK;
			} else {
				newCursorType = CursorType.NORMAL;
			}
			if (ralreDexRunnerGlassPane.getLiquidCrystalDisplayCursor() != newCursorType) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ralreDexRunnerGlassPane.setLiquidCrystalDisplayCursor(newCursorType);
					}
				});
			}
		}

		// Every pin panel pulls its current values from the emulator on each poll, visible or not;
		// these calls run on the poll thread.
		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			arduinoPinJPanels[pinIndex].updateFromJNIInterfaceData();
		}

		// A change in any one of the four counters posts a single label update that contains all
		// of them.
		if (lastLoopCount != RalreDexRunnerMain.loopCount ||
				lastSetupTime != RalreDexRunnerMain.setupTime ||
				lastLoopTime != RalreDexRunnerMain.loopTime ||
				lastMaxLoopTime != RalreDexRunnerMain.maxLoopTime) {
			lastLoopCount = RalreDexRunnerMain.loopCount;
			lastSetupTime = RalreDexRunnerMain.setupTime;
			lastLoopTime = RalreDexRunnerMain.loopTime;
			lastMaxLoopTime = RalreDexRunnerMain.maxLoopTime;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Example: loop count 120, setup -1, a loop time set and max -1 give "Loop
					// count: 120. loop: " plus the formatted time; the reset button stays hidden.
					loopCountJLabel.setText("Loop count: " + lastLoopCount + "."
							+ (lastSetupTime != -1 ? " Setup: " + DateUtil.nanoTimeDiffToString(lastSetupTime, true) + "." : "")
							+ (lastLoopTime != -1 ? " loop: " + DateUtil.nanoTimeDiffToString(lastLoopTime, true) + "." : "")
							+ (lastMaxLoopTime != -1 ? " Max: " + DateUtil.nanoTimeDiffToString(lastMaxLoopTime, true) + "." : ""));
					resetMaxLoopTimeJButton.setVisible(lastMaxLoopTime != -1);
				}
			});
		}

		// Called on every poll, before the RTC is queried.
		InitRtc.initRtc();

		boolean rtcStarted = RalreDexJNI.getInterface().rtcStarted();
		if (lastRtcStarted != rtcStarted) {
			lastRtcStarted = rtcStarted;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Runs on any change of the started flag and only ever shows these components,
					// never hides them.
					nvRamTablePanel.setVisible(true);
					rtcJLabel.setVisible(true);
				}
			});
		}

		if (lastRtcStarted) {
			long rtcState = RalreDexJNI.getInterface().getRtcTime();
			if (lastRtcState != rtcState) {
				lastRtcState = rtcState;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The value is multiplied by 1000 because Date takes milliseconds; for
						// example, 86400 becomes one day after the epoch.
						String ts = DateUtil.dateToDateAndTimeString(new Date(lastRtcState * 1000));
						rtcJLabel.setText("RTC time: " + ts + ".");
					}
				});
			}

			// Copies each address's value and its read and written flags into the project's NV RAM
			// data. The table is refreshed at most once per poll, and only if any of them changed.
			// autoconfigure later uses the copied flags to choose which addresses to show.
			boolean nvRamChanged = false;
			NVRamData[] nvRamDatas = RalreDexProject.ralreDexProject.getNvRamData();
			for (int nvRamIndex = 0; nvRamIndex < nvRamDatas.length; nvRamIndex++) {
				int value = RalreDexJNI.getInterface().getRtcNvRam(nvRamIndex);
				if (nvRamDatas[nvRamIndex].getValue() != value) {
					nvRamDatas[nvRamIndex].setValue(value);
					nvRamChanged = true;
				}
				boolean memoryUsed = RalreDexJNI.getInterface().hasMemoryBeenRead(nvRamIndex);
				if (nvRamDatas[nvRamIndex].getHasMemoryBeenRead() != memoryUsed) {
					nvRamDatas[nvRamIndex].setHasMemoryBeenRead(memoryUsed);
					nvRamChanged = true;
				}

				memoryUsed = RalreDexJNI.getInterface().hasMemoryBeenWritten(nvRamIndex);
				if (nvRamDatas[nvRamIndex].getHasMemoryBeenWritten() != memoryUsed) {
					nvRamDatas[nvRamIndex].setHasMemoryBeenWritten(memoryUsed);
					nvRamChanged = true;
				}
			}

			if (nvRamChanged) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						nvRamTablePanel.updateGui();
					}
				});
			}
		}

		boolean watchdogChanged = false;
		// After a timeout the whole block is skipped, so the label keeps the values from the poll
		// that timed out.
		if (!watchdogTimeout) { // Don't handle more watchdog after a timout
			int watchdogLimit = RalreDexJNI.getInterface().getWatchdogLimit();
			if (lastWatchdogLimit != watchdogLimit) {
				lastWatchdogLimit = watchdogLimit;
				watchdogChanged = true;
			}
			if (lastWatchdogLimit != -1 && (RalreDexRunnerMain.currentState == ExecutionState.SETUP || RalreDexRunnerMain.currentState == ExecutionState.LOOP)) {
				// The poll thread itself advances the emulated watchdog by one poll period, but
				// only while a limit is set and the sketch is in SETUP or LOOP. The limit is
				// checked only when the state differs from the last one. For example, a returned
				// state of 250 with a limit of 200 sets the timeout and clears the runner's run
				// flag.
				int watchdogState = RalreDexJNI.getInterface().addWatchdogTime(RalreDexConstants.GUI_UPDATE_THREAD_SLEEP);
				if (lastWatchdogState != watchdogState) {
					lastWatchdogState = watchdogState;
					if (watchdogState > lastWatchdogLimit) {
						watchdogTimeout = true;
						RalreDexRunnerMain.run = false;
					}
					watchdogChanged = true;
				}
				// Updated even when the state is unchanged, so a reset to -1 is overwritten here
				// on the next such poll.
				maxWatchdogState = Math.max(watchdogState, maxWatchdogState);
			}
			if (lastMaxWatchdogState != maxWatchdogState) {
				lastMaxWatchdogState = maxWatchdogState;
				watchdogChanged = true;
			}
		}

		if (watchdogChanged) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// A limit of -1 means no watchdog, and the label is hidden then.
					if (lastWatchdogLimit == -1) {
						watchdogJLabel.setVisible(false);
					} else {
						watchdogJLabel.setVisible(true);
						watchdogJLabel.setText("Watchdog state: " + lastWatchdogState
								+ (lastMaxWatchdogState != -1 ? " (Max: " + lastMaxWatchdogState + ")" : "")
								+ " / " + lastWatchdogLimit
								+ (watchdogTimeout ? " => TIMEOUT" : "")
								+ ".");
						resetMaxWatchdogStateJButton.setVisible(lastMaxWatchdogState != -1);
					}
				}
			});
		}

		// All three SD figures are read on every poll. Any change posts one label update, which
		// also makes the label visible.
		int sdCardFilesOpened = RalreDexJNI.getInterface().sdCardFilesOpened();
		int currentlyOpenSdCardFiles = RalreDexJNI.getInterface().currentlyOpenSdCardFiles();
		int bytesWrittenSDCard = RalreDexJNI.getInterface().bytesWrittenToSDCard();

		if (lastSdCardFilesOpened != sdCardFilesOpened ||  
			lastCurrentlyOpenSdCardFiles != currentlyOpenSdCardFiles ||
			lastBytesWrittenSDCard != bytesWrittenSDCard) {
			lastSdCardFilesOpened = sdCardFilesOpened;
			lastCurrentlyOpenSdCardFiles = currentlyOpenSdCardFiles;
			lastBytesWrittenSDCard = bytesWrittenSDCard;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					sdCardJLabel.setVisible(true);
					
					sdCardJLabel.setText("SD card: Open: " + lastSdCardFilesOpened + " (" + lastCurrentlyOpenSdCardFiles + ") " + lastBytesWrittenSDCard + " bytes");
				}
			});
		}
		
		if (!serialHasBeenOpened) {
			if (RalreDexJNI.getInterface().isSerialConsoleStarted()) {
				serialHasBeenOpened = true;
			
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						logMyJTextArea.setVisible(true);
					}
				});
			}
		}
		if (serialHasBeenOpened) {
			// Every string queued so far moves to the log in one append per poll, so the console
			// keeps up with the sketch.
			StringBuilder logStringBuilder = new StringBuilder();
			String logString;
			// poll returns null once the queue is empty, so draining never blocks the update
			// thread.
			while ((logString = RalreDexJNI.serialConsoleLogStringsBlockingQueue.poll()) != null) {
				logStringBuilder.append(logString);
			}
			
			if (logStringBuilder.length() > 0) {
				final String logStringFinal = logStringBuilder.toString();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						String text = logMyJTextArea.getText() + logStringFinal;
						logMyJTextArea.setText(text);
					}
				});
			}
		}
		
		// Catches pause changes made elsewhere; for clicks, the button's own listener has already
		// set the text.
		if (lastPause != RalreDexRunnerMain.pause) {
			lastPause = RalreDexRunnerMain.pause;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					pauseRunButton.setText(RalreDexRunnerMain.pause ? "Run" : "Pause");
				}
			});
		}

		// The Step button sets the flag; the text reads "Stepping.." while the flag is true.
		if (lastStep != RalreDexRunnerMain.step) {
			lastStep = RalreDexRunnerMain.step;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					stepButton.setText(RalreDexRunnerMain.step ? "Stepping.." : "Step");
				}
			});
		}

		// The watchdog timeout is part of the check, so a timeout that arrives without a state
		// change still refreshes the label.
		if (lastExecutionState != RalreDexRunnerMain.currentState ||
				lastWatchdogTimeout != watchdogTimeout) {
			lastExecutionState = RalreDexRunnerMain.currentState;
			lastWatchdogTimeout = watchdogTimeout;
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Reads the runner's current state when the runnable executes, which may be
					// newer than lastExecutionState.
					ExecutionState executionState = RalreDexRunnerMain.currentState;
					switch (executionState) {
						case INIT:
							executionStateJLabel.setText("Init()...");
							break;
						case SETUP:
							executionStateJLabel.setText("Setup()...");
							break;
						case LOOP:
							executionStateJLabel.setText("Loop()...");
							break;
						case SLEEP:
							executionStateJLabel.setText("Paused");
							break;
						case CRASHED:
							executionStateJLabel.setText("Crashed!!!");
							executionStateJLabel.setForeground(Color.RED);
							break;						
						case TERMINATED:
							if (lastWatchdogTimeout) {
								executionStateJLabel.setText("Watchdog timeout caused reset!!!");
								executionStateJLabel.setForeground(Color.RED);
							} else {
								executionStateJLabel.setText("Terminated");
							}
							break;						
						default:
							throw new RuntimeException("Unknown execution state: " + executionState);
					}

					if (executionState == ExecutionState.CRASHED || executionState == ExecutionState.TERMINATED) {
						// The setup exception is checked first, and since errorShown is then set,
						// a loop exception in the same run gets no dialog. Only the loop exception
						// string is cleared here.
						if (!errorShown && RalreDexRunnerMain.setupExceptionString != null) {
							errorShown = true;
							String s = "Setup function throw exception:\n" + RalreDexRunnerMain.setupExceptionString;
							GUIUtil.showErrorMessage(s);
							logMyJTextArea.setText(logMyJTextArea.getText() + s);
						}

						if (!errorShown && RalreDexRunnerMain.loopExceptionString != null) {
							errorShown = true;
							String s = "Loop function throw exception:\n" + RalreDexRunnerMain.loopExceptionString;
							GUIUtil.showErrorMessage(s);
							logMyJTextArea.setText(logMyJTextArea.getText() + s);
							RalreDexRunnerMain.loopExceptionString = null;
						}

						// Update enabled/visible
						for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
							arduinoPinJPanels[pinIndex].updateEnabledAndVisible();
						}

						lcdSelectButton.setEnabled(false);
						lcdLeftButton.setEnabled(false);
						lcdUpButton.setEnabled(false);
						lcdDownButton.setEnabled(false);
						lcdRightButton.setEnabled(false);

						pauseRunButton.setText("Stopped");
						pauseRunButton.setEnabled(false);

						nvRamTablePanel.setEnabled(false);

						stepButton.setEnabled(false);
					}
				}
			});
			// The poll thread stops itself after queuing this final update, so the window no
			// longer refreshes once the sketch has crashed or terminated.
			if (RalreDexRunnerMain.currentState == ExecutionState.CRASHED || RalreDexRunnerMain.currentState == ExecutionState.TERMINATED) {
				updateGuiMyThread.requestToStop();
			}
		}
	}

	/**
	 * Rebuilds the pins panel from the project's visibility flags. The first pass counts visible
	 * pins, records the first and last visible index, refreshes every panel from its pin and notes
	 * whether any pin is hidden. The second pass adds the visible panels in array order and wires
	 * their arrows. It changes components directly and is called from the constructor and from
	 * event-thread listeners.
	 */
	public void updatePins()
	{
		liquidCrystalDisplayDefaultValuesSet = false;

		// LCD buttons
		ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.findLcdButtonPin();
		// The keypad is shown only while some pin is flagged as the LCD button pin.
		liquidCrystalDisplayButtonPanel.setVisible(arduinoPin != null);

		int visibleCount = 0, findFirst = -1, findLast = -1;
		boolean enableShowPin = false;
		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			if (RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex].isVisible()) {
				visibleCount++;
				if (findFirst == -1) {
					findFirst = pinIndex;
				}
				findLast = pinIndex;
			} else {
				enableShowPin = true;
			}
			arduinoPinJPanels[pinIndex].updateFromArduinoPin();
		}
		// Show pin is enabled only when at least one pin is hidden.
		showPinButton.setEnabled(enableShowPin);

		pinsPanel.removeAll();
		// With no visible pins this gives 0 rows and 1 column, which GridLayout accepts.
		pinsPanel.setLayout(new GridLayout(visibleCount, 1));

		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			if (RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex].isVisible()) {

				pinsPanel.add(arduinoPinJPanels[pinIndex]);

				// Arrows appear only when two or more pins are visible. Example: visible pins at
				// indices 2, 5 and 7 give a disabled up arrow on 2 and a disabled down arrow on 7,
				// with all others enabled.
				if (visibleCount > 1) {
					JButton jButton = upButtons[pinIndex];
					arduinoPinJPanels[pinIndex].setUpButton(jButton);
					jButton.setEnabled(pinIndex > findFirst);

					jButton = downButtons[pinIndex];
					arduinoPinJPanels[pinIndex].setDownButton(jButton);
					jButton.setEnabled(pinIndex < findLast);
				} else {
					arduinoPinJPanels[pinIndex].setUpButton(null);
					arduinoPinJPanels[pinIndex].setDownButton(null);
				}
				arduinoPinJPanels[pinIndex].revalidate();
			}
		}
		pinsPanel.revalidate();
		pinsPanel.repaint();
	}

	/**
	 * Swaps the pin at pinIndexToMove1 with the nearest visible pin in the given direction
	 * (negative means up), skipping hidden ones. Example: with pins 1 and 2 hidden, moving pin 0
	 * down swaps positions 0 and 3. Both the project array and arduinoPinJPanels are swapped so
	 * they stay aligned, and the project is marked as changed.
	 */
	private void movePin(int pinIndexToMove1, int direction)
	{
		int pinIndexToMove2 = -1;

		if (direction < 0) {
			for (int pinIndex = pinIndexToMove1 - 1; pinIndex >= 0; pinIndex--) {
				if (RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex].isVisible()) {
					pinIndexToMove2 = pinIndex;
					break;
				}
			}
		} else {
			for (int pinIndex = pinIndexToMove1 + 1; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
				if (RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex].isVisible()) {
					pinIndexToMove2 = pinIndex;
					break;
				}
			}
		}
		// updatePins disables the up arrow on the first visible pin and the down arrow on the
		// last, so a click normally finds a neighbour; if none is found, this throws.
		if (pinIndexToMove2 == -1) {
			throw new RuntimeException("pinIndexToMove2 == -1");
		}

		ArduinoPin arduinoPinToMove1 = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndexToMove1];
		ArduinoPin arduinoPinToMove2 = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndexToMove2];

		RalreDexProject.ralreDexProject.getArduinoPins()[pinIndexToMove2] = arduinoPinToMove1;
		RalreDexProject.ralreDexProject.getArduinoPins()[pinIndexToMove1] = arduinoPinToMove2;
		RalreDexProject.ralreDexProject.markAsChanged();

		ArduinoPinJPanel arduinoPinJPanel1 = arduinoPinJPanels[pinIndexToMove1];
		ArduinoPinJPanel arduinoPinJPanel2 = arduinoPinJPanels[pinIndexToMove2];

		arduinoPinJPanels[pinIndexToMove1] = arduinoPinJPanel2;
		arduinoPinJPanels[pinIndexToMove2] = arduinoPinJPanel1;

		updatePins();
	}

	/**
	 * Offers every hidden pin in a dialog, labelled with its display name and used text.
	 * realIndexArrayList holds each entry's index in the project array at the same list position.
	 */
	private void showPin()
	{
		ArrayList<String> pinNamesArrayList = new ArrayList<String>();
		ArrayList<Integer> realIndexArrayList = new ArrayList<Integer>();
		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex];
			if (!arduinoPin.isVisible()) {
				String name = arduinoPin.getDisplayName() + " ";
				pinNamesArrayList.add(name + arduinoPin.getUsedString());

				realIndexArrayList.add(pinIndex);
			}
		}
		String pinNamesArray[] = pinNamesArrayList.toArray(new String[pinNamesArrayList.size()]);

		String selectedPinName = (String)JOptionPane.showInputDialog(GUIUtil.getFocusedWindow(), "Select pin", "Select pin", JOptionPane.QUESTION_MESSAGE, null, pinNamesArray, null);
		// null means the dialog was cancelled.
		if (selectedPinName == null) {
			return;
		}

		// indexOf finds the first entry with the chosen label, and that list position gives the
		// real pin index.
		Integer realPinIndex = realIndexArrayList.get(pinNamesArrayList.indexOf(selectedPinName));
		RalreDexProject.ralreDexProject.getArduinoPins()[realPinIndex].setVisible(true);

		updatePins();
	}

	/**
	 * Sets each pin's visibility, view type and role from what the emulator recorded the sketch
	 * using. It then rebuilds the layout, shows only NV RAM addresses that were read or written,
	 * and realigns the edit buttons.
	 */
	private void autoconfigure()
	{
		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex];

			switch (arduinoPin.getPinType()) {
				case ANALOG_INPUT:
					// The keypad pin is chosen only after LCD text has been seen, and only for the
					// default LCD button pin number.
					if (liquidCrystalDisplayFound && RalreDexConstants.DEFAULT_LIQUID_CRYSTAL_DISPLAY_BUTTON_PIN == arduinoPin.getPinNumber() && arduinoPin.getPinType() == PinType.ANALOG_INPUT) {
						arduinoPin.setName("LiquidCrystalDisplay button pin");
						arduinoPin.setView(ViewType.ANALOG);
						arduinoPin.setLcdButton(true);
						arduinoPin.setVisible(true);
					} else {
						arduinoPin.setLcdButton(false);

						boolean analogInputPinUsedForAnalogRead = RalreDexJNI.getInterface().isAnalogInputPinUsedForAnalogRead(arduinoPin.getPinNumber());
						boolean analogInputPinUsedForPinMode = RalreDexJNI.getInterface().isAnalogInputPinUsedForPinMode(arduinoPin.getPinNumber());
						boolean analogInputPinUsedForDigitalRead = RalreDexJNI.getInterface().isAnalogInputPinUsedForDigitalRead(arduinoPin.getPinNumber());
						boolean analogInputPinUsedForDigitalWrite = RalreDexJNI.getInterface().isAnalogInputPinUsedForDigitalWrite(arduinoPin.getPinNumber());

						// The pin is visible when the sketch touched it in any of the four ways.
						// For the view, analogRead plus any digital use gives ANALOG_AND_DIGITAL,
						// analogRead alone gives ANALOG, digital use alone gives DIGITAL, and an
						// unused pin is hidden with ANALOG_AND_DIGITAL.
						arduinoPin.setVisible(analogInputPinUsedForAnalogRead ||
								analogInputPinUsedForPinMode || analogInputPinUsedForDigitalRead || analogInputPinUsedForDigitalWrite);

						if (analogInputPinUsedForAnalogRead && (analogInputPinUsedForPinMode || analogInputPinUsedForDigitalRead || analogInputPinUsedForDigitalWrite)) {
							arduinoPin.setView(ViewType.ANALOG_AND_DIGITAL);
						} else if (analogInputPinUsedForAnalogRead) {
							arduinoPin.setView(ViewType.ANALOG);
						} else if (analogInputPinUsedForPinMode || analogInputPinUsedForDigitalRead || analogInputPinUsedForDigitalWrite) {
							arduinoPin.setView(ViewType.DIGITAL);
						} else {
							arduinoPin.setView(ViewType.ANALOG_AND_DIGITAL);
						}
					}
					break;
				case PWM:
				case DIGITAL:
					boolean usedByLiquidCrystalDisplay = RalreDexJNI.getInterface().isPinUsedByLiquidCrystalDisplay(arduinoPin.getPinNumber());
					boolean usedBySDCard = RalreDexJNI.getInterface().isPinUsedBySDCard(arduinoPin.getPinNumber());

					// Pins taken by the LCD or the SD card are hidden and keep their view type.
					if (usedByLiquidCrystalDisplay || usedBySDCard) {
						arduinoPin.setVisible(false);
					} else {
						boolean usedForAnalogWrite = RalreDexJNI.getInterface().isPinUsedForAnalogWrite(arduinoPin.getPinNumber());
						boolean usedForPinMode = RalreDexJNI.getInterface().isPinUsedForPinMode(arduinoPin.getPinNumber());
						boolean usedForDigitalRead = RalreDexJNI.getInterface().isPinUsedForDigitalRead(arduinoPin.getPinNumber());
						boolean usedForDigitalWrite = RalreDexJNI.getInterface().isPinUsedForDigitalWrite(arduinoPin.getPinNumber());

						boolean usedByPin = usedForAnalogWrite || usedForPinMode || usedForDigitalRead || usedForDigitalWrite;

						// Uses the same table as analog inputs, with analogWrite in place of
						// analogRead. An unused pin gets DIGITAL on a plain digital pin and
						// ANALOG_AND_DIGITAL on a PWM pin.
						if (usedForAnalogWrite && (usedForPinMode || usedForDigitalRead || usedForDigitalWrite)) {
							arduinoPin.setView(ViewType.ANALOG_AND_DIGITAL);
						} else if (usedForAnalogWrite) {
							arduinoPin.setView(ViewType.ANALOG);
						} else if (usedForPinMode || usedForDigitalRead || usedForDigitalWrite) {
							arduinoPin.setView(ViewType.DIGITAL);
						} else {
							if (arduinoPin.getPinType() == PinType.DIGITAL) {
								arduinoPin.setView(ViewType.DIGITAL);
							} else {
								arduinoPin.setView(ViewType.ANALOG_AND_DIGITAL);
							}
						}

						// The default LED pin, if the sketch used it, becomes a visible green LED
						// named "LED pin"; any other pin is visible exactly when it was used.
						if (RalreDexConstants.DEFAULT_LED_PIN == arduinoPin.getPinNumber() && usedByPin) { // LED
							arduinoPin.setName("LED pin");
							arduinoPin.setVisible(true);
							arduinoPin.setLedVisible(true);
							arduinoPin.setLedColor(LedColor.GREEN);
						} else {
							arduinoPin.setVisible(usedByPin);
						}
					}
					break;
				default:
					// Only ANALOG_INPUT, PWM and DIGITAL are handled.
					throw new RuntimeException("Unkwown pin type: " + arduinoPin.getPinType());
			}
		}

		updatePins();

		NVRamData[] nvRamDatas = RalreDexProject.ralreDexProject.getNvRamData();
		for (int nvRamIndex = 0; nvRamIndex < nvRamDatas.length; nvRamIndex++) {
			nvRamDatas[nvRamIndex].setVisible(nvRamDatas[nvRamIndex].getHasMemoryBeenRead() || nvRamDatas[nvRamIndex].getHasMemoryBeenWritten());
		}
		// Applies the NV RAM visibility flags just set.
		nvRamTablePanel.updateVisibleAddresses();

		resizePins();
	}

	/**
	 * First clears each panel's stored edit button position. Then, on a later event-thread pass,
	 * it takes the largest edit button X among the visible panels and moves every visible panel's
	 * edit button there, so they line up in one column. Example: X values 80, 120 and 95 all
	 * become 120.
	 */
	private void resizePins()
	{
		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			arduinoPinJPanels[pinIndex].clearEditButtonX();
		}

		// Deferred so the measuring runs after the events already queued on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Calculate edit button position
				int maxEditButtonX = 0;
				for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
					if (RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex].isVisible()) {
						int editButtonX = arduinoPinJPanels[pinIndex].getEditButtonX();
						if (maxEditButtonX < editButtonX) {
							maxEditButtonX = editButtonX;
						}
					}
				}

				// Move edit buttons
				int editButtonX = maxEditButtonX;
				for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
					if (RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex].isVisible()) {
						arduinoPinJPanels[pinIndex].setEditButtonX(editButtonX);
					}
				}
			}
		});
	}

	/**
	 * Writes the keypad value both to the emulator's analog input for the LCD button pin and to
	 * the project pin's stored analog value; with no such pin it does nothing. It is called from
	 * the keypad listeners and from the poll thread.
	 */
	private void setButtonPressedValue(int value)
	{
		ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.findLcdButtonPin();
		if (arduinoPin != null) {
			RalreDexJNI.getInterface().setAnalogReadValue(arduinoPin.getPinNumber(), value);
			arduinoPin.setAnalogValue(value);
		}
	}

	private boolean isSdCardMounted()
	{
		// The card counts as mounted exactly when the mounted path exists.
		return FileUtil.exists(RalreDexRunnerMain.FULL_SD_CARD_MOUNTED_PATH);
	}

	private void updateSdCardMountState()
	{
		if (isSdCardMounted()) {
			mountUnmountSdCardButton.setText("Unmount SD card");
		} else {
			mountUnmountSdCardButton.setText("Mount SD card");
		}
	}

	/**
	 * Mounting and unmounting rename the folder between the mounted and unmounted paths, so its
	 * files carry across toggles. When neither path exists, mounting creates an empty mounted
	 * folder; File.mkdir creates only the last path element and returns false otherwise. The
	 * button text is then re-read from disk.
	 */
	private void toggleSdCardMount()
	{
		if (isSdCardMounted()) {
			FileUtil.rename(RalreDexRunnerMain.FULL_SD_CARD_MOUNTED_PATH, RalreDexRunnerMain.FULL_SD_CARD_UNMOUNTED_PATH);
		} else {
			if (FileUtil.exists(RalreDexRunnerMain.FULL_SD_CARD_UNMOUNTED_PATH)) {
				FileUtil.rename(RalreDexRunnerMain.FULL_SD_CARD_UNMOUNTED_PATH, RalreDexRunnerMain.FULL_SD_CARD_MOUNTED_PATH);
			} else {
				if (!(new File(RalreDexRunnerMain.FULL_SD_CARD_MOUNTED_PATH).mkdir())) {
					GUIUtil.showErrorMessage("Mount failed (On created)");
				}
			}
		}
		updateSdCardMountState();
	}

	public boolean isLiquidCrystalDisplayFound()
	{
		// Reads the flag written by the poll thread.
		return this.liquidCrystalDisplayFound;
	}

	/**
	 * Pushes each pin's stored value into the emulator: analog inputs get their analog read value,
	 * and every other pin gets a digitalWrite of its digital value.
	 */
	public void loadPinValues()
	{
		for (int pinIndex = 0; pinIndex < RalreDexProject.ralreDexProject.getArduinoPins().length; pinIndex++) {
			ArduinoPin arduinoPin = RalreDexProject.ralreDexProject.getArduinoPins()[pinIndex];
			if (arduinoPin.getPinType() == PinType.ANALOG_INPUT) {
				RalreDexJNI.getInterface().setAnalogReadValue(arduinoPin.getPinNumber(), arduinoPin.getAnalogValue());
			} else {
				RalreDexJNI.getInterface().digitalWrite(arduinoPin.getPinNumber(), arduinoPin.getDigitalValue());
			}
		}
	}

	public void reset()
	{
		// The flag is set before dispose, so it is already true when the runner shuts down.
		RalreDexRunnerFrame.restart = true;
		this.dispose();
	}

	/**
	 * Hides the window, stops polling, copies the emulator's RTC adjustment into the project,
	 * clears the run flag and shuts down, in that order. The RTC adjustment is read before
	 * shutdown is called.
	 */
	@Override
	public void dispose()
	{
		super.dispose();

		updateGuiMyThread.requestToStop();

		RalreDexProject.ralreDexProject.setRtcAdjustSeconds(RalreDexJNI.getInterface().getRtcAdjustSeconds());

		RalreDexRunnerMain.run = false;

		RalreDexRunnerMain.shutdown();
	}
}
