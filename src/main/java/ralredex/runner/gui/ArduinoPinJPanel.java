/*
 * Shows one simulated Arduino pin as a row of controls: a name label, LOW/HIGH radio buttons, a
 * slider, a state label, an LED, and Edit/Hide buttons. User actions on the radio buttons and
 * slider go to RalreDexJNI.getInterface() and are copied into the ArduinoPin.
 * updateFromJNIInterfaceData polls the interface and compares the result with the cached last*
 * fields. Only when something differs, or forceUpdate is set, does it queue one invokeLater job
 * that refreshes the selection, slider, text and LED. updateEnabledAndVisible decides which
 * controls are shown and usable.
 */
package ralredex.runner.gui;

import arcommon.ui.component.MyJSlider;
import arcommon.ui.other.GUIUtil;

import ralredex.RalreDexConstants;
import ralredex.RalreDexConstants.DigitalValue;
import ralredex.RalreDexConstants.PinMode;
import ralredex.RalreDexConstants.PinType;
import ralredex.RalreDexJNI;
import ralredex.data.ArduinoPin;
import ralredex.data.ArduinoPin.ViewType;
import ralredex.runner.data.RalreDexRunnerSettings;
import ralredex.runner.gui.RalreDexRunnerMain.ExecutionState;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the information for a given ArduinoPin instance.
 */
public class ArduinoPinJPanel extends JPanel {
	private static final long serialVersionUID = -5082901110064647334L;
	private RalreDexRunnerFrame ralreDexFrame;
	private ArduinoPin arduinoPin;
	
	private enum LcdButton {
		NONE, RIGHT, UP, DOWN, LEFT, SELECT
	};
	
	/**
	 * Starts true so the first poll always draws. updateFromArduinoPin sets it again, and it is
	 * cleared only once a full refresh has been computed.
	 */
	private boolean forceUpdate = true;
	/**
	 * The last* fields cache what was shown last; comparing against them lets a poll skip GUI work
	 * when nothing changed.
	 */
	private int lastAnalogValue;
	private PinMode lastPinMode;
	private boolean lastPinUsedByLiquidCrystalDisplay;
	private boolean lastPinUsedBySDCard;
	private DigitalValue lastDigitalValue;
	private String lastUsedString;
	private JLabel pinJLabel;
	private JRadioButton digitalLowJRadioButton;
	private JRadioButton digitalHighJRadioButton;
	private MyJSlider analogValueJSlider;
	/**
	 * True only while the pin is flagged as an LCD keypad input and the frame reports a liquid
	 * crystal display; it switches the row to a read-only slider.
	 */
	private boolean isLcdButton;
	private JLabel stateJLabel;
	private LedJComponent ledJComponent;
	private JButton editButton;
	private JButton upButton;
	private JButton downButton;
	
	/**
	 * Constructor.
	 * 
	 * @param ralreDexFrame The parent JFrame hosting this panel.
	 * @param arduinoPin The arduinoPin to interact with.
	 */
	public ArduinoPinJPanel(RalreDexRunnerFrame ralreDexFrame, ArduinoPin arduinoPin) {
		this.ralreDexFrame = ralreDexFrame;
		this.arduinoPin = arduinoPin;
		
		setLayout(new FlowLayout(FlowLayout.LEFT));

		pinJLabel = new JLabel(this.arduinoPin.getDisplayName());
		add(pinJLabel);
		// A fixed name width keeps the following controls aligned from row to row.
		pinJLabel.setPreferredSize(new Dimension(350, pinJLabel.getPreferredSize().height));
		
		ButtonGroup buttonGroup = new ButtonGroup();
		
		digitalLowJRadioButton = new JRadioButton("LOW");
		add(digitalLowJRadioButton);
		buttonGroup.add(digitalLowJRadioButton);
		// If the stored digital value is neither LOW nor HIGH, neither button starts selected.
		digitalLowJRadioButton.setSelected(this.arduinoPin.getDigitalValue() == RalreDexConstants.DigitalValue.LOW);
		digitalLowJRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setDigitalValue(RalreDexConstants.DigitalValue.LOW);
			}
		});

		digitalHighJRadioButton = new JRadioButton("HIGH");
		add(digitalHighJRadioButton);
		buttonGroup.add(digitalHighJRadioButton);
		digitalHighJRadioButton.setSelected(this.arduinoPin.getDigitalValue() == RalreDexConstants.DigitalValue.HIGH);
		digitalHighJRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setDigitalValue(RalreDexConstants.DigitalValue.HIGH);
			}
		});
		
		// Add a slider for pins that can be able to change their analog value.
		analogValueJSlider = new MyJSlider();
		add(analogValueJSlider);
		analogValueJSlider.setMinimum(RalreDexConstants.MIN_ANALOG_VALUE);
		switch (this.arduinoPin.getPinType()) {
		case ANALOG_INPUT:
			analogValueJSlider.setMaximum(RalreDexConstants.MAX_ANALOG_READ);
			analogValueJSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					setAnalogInputPinAnalogValue(analogValueJSlider.getValue());
				}
			});
			// The listener is registered first, so if this value differs from the slider's current
			// one it is also sent to the interface.
			analogValueJSlider.setValue(this.arduinoPin.getAnalogValue());
			break;
		case PWM:
			// Analog PWM values can't be changed by the user.
			analogValueJSlider.setMaximum(RalreDexConstants.MAX_ANALOG_WRITE);
			analogValueJSlider.setValue(this.arduinoPin.getAnalogValue());
			analogValueJSlider.setEnabled(false);
			break;
		case DIGITAL:
			// Digital pins don't use the slider.
			analogValueJSlider.setVisible(false);
			break;
		}
		
		stateJLabel = new JLabel("---------------------------------------------");
		add(stateJLabel);
		
		// A stored width of 0 means no alignment was set, so the label keeps its natural size.
		if (this.arduinoPin.getLabelWidth() != 0) {
			stateJLabel.setPreferredSize(new Dimension(this.arduinoPin.getLabelWidth(), stateJLabel.getPreferredSize().height));
		}
		
		ledJComponent = new LedJComponent();
		add(ledJComponent);
		ledJComponent.setPreferredSize(new Dimension(20, 20));
		
		editButton = new JButton("Edit...");
		add(editButton);
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				ArduinoPinDialog arduinoPinDialog = new ArduinoPinDialog(arduinoPin);
				arduinoPinDialog.setVisible(true);
				// Pins are refreshed only when the dialog was confirmed with OK.
				if (!arduinoPinDialog.getOkPressed()) {
					// Canceled.
					return;
				}
				ralreDexFrame.updatePins();
			}
		});

		JButton hideButton = new JButton("Hide");
		add(hideButton);
		hideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				arduinoPin.setVisible(false);
				ralreDexFrame.updatePins();
			}
		});
		
		// Applies the enable/visibility rules before the first poll has filled any last* field.
		updateEnabledAndVisible();
		
		GUIUtil.makePanelChangeSizeOnTooManyComponents(this);
	}
	
	/**
	 * Sends the value to the interface as the analog input reading. It is also stored in the pin,
	 * because the next poll takes analog input values from the pin rather than from the interface.
	 */
	private void setAnalogInputPinAnalogValue(int newValue) {
		RalreDexJNI.getInterface().setAnalogReadValue(arduinoPin.getPinNumber(), newValue);
		arduinoPin.setAnalogValue(newValue);
	}
	
	/**
	 * Any non-LOW value becomes the full-scale analog value and LOW becomes the minimum. Analog
	 * inputs use the read range and other pins the write range, so the slider and LED match the
	 * chosen level.
	 */
	private void setDigitalValue(DigitalValue newValue) {
		if (arduinoPin.getPinType() == PinType.ANALOG_INPUT) {
			RalreDexJNI.getInterface().analogInputPinDigitalWrite(arduinoPin.getPinNumber(), newValue);

			// So that analog values are updated.
			arduinoPin.setAnalogValue(newValue != DigitalValue.LOW ? RalreDexConstants.MAX_ANALOG_READ : RalreDexConstants.MIN_ANALOG_VALUE);
		} else {
			RalreDexJNI.getInterface().digitalWrite(arduinoPin.getPinNumber(), newValue);
			
			// So that analog values are updated.
			arduinoPin.setAnalogValue(newValue != DigitalValue.LOW ? RalreDexConstants.MAX_ANALOG_WRITE : RalreDexConstants.MIN_ANALOG_VALUE);
		}
		
		arduinoPin.setDigitalValue(newValue);
	}
	
	/**
	 * Re-reads the settings-derived parts, such as the name, level labels and LED, and sets
	 * forceUpdate so the next poll redraws the values too.
	 */
	public void updateFromArduinoPin() {
		pinJLabel.setText(arduinoPin.getDisplayName());
		forceUpdate = true;
		
		updateEnabledAndVisible();
		
		digitalLowJRadioButton.setText(arduinoPin.getDigitalLowLabelDisplayString());
		digitalHighJRadioButton.setText(arduinoPin.getDigitalHighLabelDisplayString());
		
		ledJComponent.setVisible(arduinoPin.isLedVisible());
		ledJComponent.setColor(arduinoPin.getLedColor());
	}
	
	/**
	 * Returns the state label to its natural width and stores 0, so a newly built panel will not
	 * fix its width.
	 */
	public void clearEditButtonX() {
		stateJLabel.setPreferredSize(null);
		stateJLabel.revalidate();
		arduinoPin.setLabelWidth(0);
	}
	
	public int getEditButtonX() {
		return editButton.getX();
	}
	
	/**
	 * Grows or shrinks the state label by the distance the Edit button must move. Example: button
	 * at x=400, label 120 wide, target 450 gives 50+120=170. The width is persisted in the pin.
	 */
	public void setEditButtonX(int value) {
		int labelWidth = (value - editButton.getX()) + stateJLabel.getWidth();
		stateJLabel.setPreferredSize(new Dimension(labelWidth, stateJLabel.getPreferredSize().height));
		stateJLabel.revalidate();
		arduinoPin.setLabelWidth(labelWidth);
	}
	
	public void updateFromJNIInterfaceData() {
		// Analog inputs are never checked for LCD or SD card use.
		if (arduinoPin.getPinType() != PinType.ANALOG_INPUT) {
			boolean pinUsedByLiquidCrystalDisplay = RalreDexJNI.getInterface().isPinUsedByLiquidCrystalDisplay(arduinoPin.getPinNumber());
			boolean pinUsedBySDCard = RalreDexJNI.getInterface().isPinUsedBySDCard(arduinoPin.getPinNumber());
			if (pinUsedByLiquidCrystalDisplay || pinUsedBySDCard) {
				// Pin used for the liquid display or the SD card, show the pin as not usable since the pins values have no effect.
				if (lastPinUsedByLiquidCrystalDisplay != pinUsedByLiquidCrystalDisplay || lastPinUsedBySDCard != pinUsedBySDCard) {
					// Show only on change to minimize performance hit.
					lastPinUsedByLiquidCrystalDisplay = pinUsedByLiquidCrystalDisplay;
					lastPinUsedBySDCard = pinUsedBySDCard;
					final String valueText = arduinoPin.getUsedString();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							stateJLabel.setText(valueText);
							updateEnabledAndVisible();
						}
					});
				}
				// While the pin is in use, no values are read or shown.
				return;
			}
		}
		
		// A local copy lets changes found during this poll force the refresh, without changing the
		// field before the refresh is committed.
		boolean forceUpdate = this.forceUpdate;
		
		// Read states.
		int analogValue = -1;
		PinMode pinMode = null;
		DigitalValue digitalValue = null;
		switch (arduinoPin.getPinType()) {
		case ANALOG_INPUT:
			boolean isLcdButton = arduinoPin.isLcdButton() && ralreDexFrame.isLiquidCrystalDisplayFound();
			
			// Entering or leaving LCD-button mode changes the layout, so it forces a redraw.
			if (this.isLcdButton != isLcdButton) {
				this.isLcdButton = isLcdButton;
				forceUpdate = true;
			}
			
			// The user can set the value of analog input pins.
			analogValue = arduinoPin.getAnalogValue();
			
			pinMode = RalreDexJNI.getInterface().getAnalogInputPinMode(arduinoPin.getPinNumber());
			digitalValue = RalreDexJNI.getInterface().analogInputPinDigitalRead(arduinoPin.getPinNumber());
			
			// When the sketch drives an analog pin as an output, the shown analog value follows
			// the digital level at full scale.
			if (pinMode == PinMode.OUTPUT) {
				// Use the digital value instead.
				analogValue = digitalValue != DigitalValue.LOW ? RalreDexConstants.MAX_ANALOG_READ : RalreDexConstants.MIN_ANALOG_VALUE;
			}
			
			if (this.lastAnalogValue != analogValue) {
				forceUpdate = true;
			}
			break;
		// PWM intentionally falls through into DIGITAL, so both the analogWrite value and the
		// digital level are read.
		case PWM:
			analogValue = RalreDexJNI.getInterface().getAnalogWriteValue(arduinoPin.getPinNumber());
			if (this.lastAnalogValue != analogValue) {
				forceUpdate = true;
			}
			// PWM pins can still be used as digital outputs.
		case DIGITAL:
			digitalValue = RalreDexJNI.getInterface().digitalRead(arduinoPin.getPinNumber());
			if (lastDigitalValue != digitalValue) {
				forceUpdate = true;
			}
			
			pinMode = RalreDexJNI.getInterface().getPinMode(arduinoPin.getPinNumber());
			break;
		default:
			throw new RuntimeException("Unknown pin type: " + arduinoPin.getPinType());
		}
		
		// The used-by text depends on the view settings, so a settings change alone can trigger a
		// refresh here.
		String usedString = arduinoPin.getUsedString(
				RalreDexRunnerSettings.load().getViewUsage(), 
				RalreDexRunnerSettings.load().getViewPinMode());
		
		if (!forceUpdate && usedString.equals(this.lastUsedString) && this.lastPinMode == pinMode) {
			// Nothing changed, don't update GUI just to maintain as much performance as possible.
			return;
		}
		
		// The caches are updated before the GUI job is queued, so later polls compare against what
		// is about to be shown.
		this.lastUsedString = usedString;
		this.lastAnalogValue = analogValue;
		this.lastPinMode = pinMode;
		this.lastDigitalValue = digitalValue;
		
		// Save states.
		arduinoPin.setAnalogValue(analogValue);
		arduinoPin.setDigitalValue(digitalValue);
		
		// States have changed, update GUI.
		this.forceUpdate = false;
		
		String valueLabelString = "";
		
		// Prefixes the decoded keypad button, e.g. "UP ".
		if (arduinoPin.isLcdButton() && ralreDexFrame.isLiquidCrystalDisplayFound()) {
			LcdButton button = readLCDButton(analogValue);
			valueLabelString += button + " ";
		}
		
		// Show values.
		boolean view_analog = false;
		boolean view_digital = false;
		switch (arduinoPin.getView()) {
		case ANALOG:
			view_analog = true;
			break;
		case ANALOG_AND_DIGITAL:
			view_analog = true;
			view_digital = true;
			break;
		case DIGITAL:
			view_digital = true;
			break;
		default:
			throw new RuntimeException("Unknown view type: " + arduinoPin.getView());
		}
		
		// Example: ANALOG_AND_DIGITAL, value 512, HIGH gives "512 " followed by the HIGH label.
		if (view_analog) {
			valueLabelString += analogValue;
			if (view_digital) {
				valueLabelString += " ";
			}
		}
		
		if (view_digital) {
			if (digitalValue != null) {
				switch (digitalValue) {
				case LOW:
					valueLabelString += arduinoPin.getDigitalLowLabelDisplayString();
					break;
				case HIGH:
					valueLabelString += arduinoPin.getDigitalHighLabelDisplayString();
					break;
				default:
					throw new RuntimeException("Unknown DigitalValue " + digitalValue);
				}
			} else {
				// A null digital value replaces the whole text, including any button prefix, with
				// "NULL".
				valueLabelString = "NULL";
			}
		}
		
		if (usedString.length() > 0) {
			valueLabelString += " (" + usedString + ")";
		}
		
		// Copies of the locals are made for the invokeLater job.
		final DigitalValue digitalValueFinal = digitalValue;
		final int analogValueFinal = analogValue;
		final String valueLabelStringFinal = valueLabelString;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateEnabledAndVisible();
				
				// Update the GUI contents.
				digitalLowJRadioButton.setSelected(digitalValueFinal == DigitalValue.LOW);
				digitalHighJRadioButton.setSelected(digitalValueFinal == DigitalValue.HIGH);

				// Update the slider.
				if (arduinoPin.getPinType() != PinType.DIGITAL) {
					analogValueJSlider.setValue(analogValueFinal);
				}
				
				stateJLabel.setText(valueLabelStringFinal);
				
				// Update led light.
				int intensity = 0;
				switch (arduinoPin.getPinType()) {
				case ANALOG_INPUT:
					// Analog readings are scaled down to the LED range; PWM values are used as
					// they are; digital pins are either fully off or fully on.
					intensity = analogValueFinal / RalreDexConstants.ANALOG_READ_WRITE_SCALE;
					break;
				case PWM:
					intensity = analogValueFinal;
					break;
				case DIGITAL:
					intensity = digitalValueFinal == DigitalValue.LOW ? 0 : LedJComponent.MAX_LED_INTENSITY;
					break;
				default:
					throw new RuntimeException("Unkwown pin type " + arduinoPin.getPinType());
				}
				
				// Inverted LEDs show the complement: intensity 200 is drawn as 55.
				ledJComponent.setIntensity(arduinoPin.isLedInverted() ? LedJComponent.MAX_LED_INTENSITY - intensity : intensity);
			}
		});
	}
	
	/**
	 * Checks run in order, so each range is the gap between thresholds: 300 gives DOWN and 550
	 * gives LEFT. Values from 920 through 1000 fall through to NONE, and so do values above 1000.
	 */
	private LcdButton readLCDButton(int analogValue) {
		// Maps the keypad's analog value to the pressed button, assuming 10 bits ADC.
		if (analogValue > 1000) {
			return LcdButton.NONE;
		}
		if (analogValue < 50) {
			return LcdButton.RIGHT;
		}
		if (analogValue < 250) {
			return LcdButton.UP;
		}
		if (analogValue < 450) {
			return LcdButton.DOWN;
		}
		if (analogValue < 600) {
			return LcdButton.LEFT;
		}
		if (analogValue < 920) {
			return LcdButton.SELECT;
		}
		return LcdButton.NONE;
	}
	
	/**
	 * The order of the checks matters. A stopped simulation only disables controls and keeps their
	 * visibility. LCD or SD use hides them. LCD-button mode shows a disabled slider. Otherwise the
	 * view type sets visibility, OUTPUT mode disables everything, and the slider is enabled only
	 * for analog inputs.
	 */
	public void updateEnabledAndVisible() {
		if (RalreDexRunnerMain.currentState == ExecutionState.CRASHED 
				|| RalreDexRunnerMain.currentState == ExecutionState.TERMINATED) {
			// Simulation stopped, disallow changing pin values.
			digitalLowJRadioButton.setEnabled(false);
			digitalHighJRadioButton.setEnabled(false);
			analogValueJSlider.setEnabled(false);
			return;
		}
		
		if (lastPinUsedByLiquidCrystalDisplay || lastPinUsedBySDCard) {
			// Pin used for the liquid display or the SD card, disallow changing pin values.
			digitalLowJRadioButton.setVisible(false);
			digitalHighJRadioButton.setVisible(false);
			analogValueJSlider.setVisible(false);
			return;
		}
		if (isLcdButton) {
			digitalLowJRadioButton.setVisible(false);
			digitalHighJRadioButton.setVisible(false);
			analogValueJSlider.setEnabled(false);
			
			analogValueJSlider.setVisible(true);
			return;
		}
		
		digitalLowJRadioButton.setVisible(arduinoPin.getView() != ViewType.ANALOG);
		digitalHighJRadioButton.setVisible(arduinoPin.getView() != ViewType.ANALOG);
		analogValueJSlider.setVisible(arduinoPin.getView() != ViewType.DIGITAL);

		if (lastPinMode == PinMode.OUTPUT) {
			// These pins are being used as output (using Arduino specific functions), disallow the user from changing their values.
			digitalLowJRadioButton.setEnabled(false);
			digitalHighJRadioButton.setEnabled(false);
			analogValueJSlider.setEnabled(false);
			return;
		}

		digitalLowJRadioButton.setEnabled(true);
		digitalHighJRadioButton.setEnabled(true);
		analogValueJSlider.setEnabled(arduinoPin.getPinType() == PinType.ANALOG_INPUT);
	}

	public JButton getUpButton() {
		return upButton;
	}

	/**
	 * Replaces any previous button in the panel; passing null just removes it. The same pattern is
	 * used for the down button.
	 */
	public void setUpButton(JButton upButton) {
		if (this.upButton != null) {
			// Remove previous button.
			remove(this.upButton);
		}
		
		this.upButton = upButton;
		
		if (this.upButton != null) {
			// Add new button.
			add(this.upButton);
		}
	}

	public JButton getDownButton() {
		return downButton;
	}
	
	public void setDownButton(JButton downButton) {
		if (this.downButton != null) {
			// Remove previous button.
			remove(this.downButton);
		}
		
		this.downButton = downButton;
		
		if (this.downButton != null) {
			// Add new button.
			add(this.downButton);
		}
	}
}
