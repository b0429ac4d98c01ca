/*
 * Holds one simulated microcontroller pin's display settings and its current analog and digital
 * values, and serializes them with the project. Most setters return early on an unchanged value;
 * otherwise they store it and call markAsChanged on the shared RalreDexProject.ralreDexProject.
 * setAnalogValue and setDigitalValue store every new value but mark the project only when the
 * RalreDexJNI interface reports that the pin is read or set to input. getUsedString asks that same
 * interface how the running code uses the pin and turns the answers into one readable sentence.
 */
package ralredex.data;

import ralredex.RalreDexConstants.DigitalValue;
import ralredex.RalreDexConstants.LedColor;
import ralredex.RalreDexConstants.PinMode;
import ralredex.RalreDexConstants.PinType;
import ralredex.RalreDexJNI;

import java.io.Serializable;

public class ArduinoPin implements Serializable
{
	//Used to determine if the data type is the same as what we are expecting
	private static final long serialVersionUID = -8942463834301023196L;

	public enum ViewType
	{
		ANALOG,
		ANALOG_AND_DIGITAL,
		DIGITAL
	}

	private PinType pinType;
	private int pinNumber;
	private boolean visible;
	private String name;
	/**
	 * Starts as ANALOG_AND_DIGITAL from the constructor; no other code here reads it.
	 */
	private ViewType view;
	private int analogValue;
	private DigitalValue digitalValue;
	/**
	 * A null or empty label falls back to plain "LOW" in the display string; the high label works
	 * the same way with "HIGH".
	 */
	private String digitalLowLabel;
	private String digitalHighLabel;
	/**
	 * When true, changes to the analog or digital value are stored but never mark the project as
	 * changed.
	 */
	private boolean lcdButton;
	private boolean ledVisible;
	private LedColor ledColor;
	private boolean ledInverted;
	private int labelWidth;

	/**
	 * Only the type, number, visibility (true) and view are set here; name, labels and
	 * digitalValue stay null, analogValue and labelWidth stay 0, and the project is not marked as
	 * changed.
	 */
	public ArduinoPin(PinType pinType, int pinNumber)
	{
		this.pinType = pinType;
		this.pinNumber = pinNumber;
		this.visible = true;
		this.view = ViewType.ANALOG_AND_DIGITAL;
	}

	public String getUsedString()
	{
		return getUsedString(true, true);
	}

	public String getUsedString(boolean showUsage, boolean showMode)
	{
		// With both parts turned off, this returns before any native query is made.
		if (showUsage == false && showMode == false)
		{
			return "";
		}

		//Analog input pins skip the LCD and SD card check
		if (pinType != PinType.ANALOG_INPUT)
		{
			// The LCD is checked before the SD card, and a claim by either returns its fixed text
			// even when only showMode was requested, so the usage flags and pin mode are never
			// shown for such a pin.
			if (RalreDexJNI.getInterface().isPinUsedByLiquidCrystalDisplay(pinNumber))
			{
				return "Used by LiquidCrystalDisplay";
			}
			else if (RalreDexJNI.getInterface().isPinUsedBySDCard(pinNumber))
			{
				return "Used by SD card";
			}
		}

		//Build the used message
		switch (pinType)
		{
			case ANALOG_INPUT:
				boolean analogReadUsed = RalreDexJNI.getInterface().isAnalogInputPinUsedForAnalogRead(pinNumber);
				boolean pinModeUsed = RalreDexJNI.getInterface().isAnalogInputPinUsedForPinMode(pinNumber);
				boolean digitalReadUsed = RalreDexJNI.getInterface().isAnalogInputPinUsedForDigitalRead(pinNumber);
				boolean digitalWriteUsed = RalreDexJNI.getInterface().isAnalogInputPinUsedForDigitalWrite(pinNumber);
				// The flags are queried in one order but passed with "pin mode" last, so the array
				// order must match the label order rather than the query order.
				return generateUsedString(showUsage, showMode, RalreDexJNI.getInterface().getAnalogInputPinMode(pinNumber), new boolean[] { analogReadUsed, digitalReadUsed, digitalWriteUsed, pinModeUsed },  new String[] { "analog read", "digital read", "digital write", "pin mode" });
			case PWM:
				boolean analogWriteUsed = RalreDexJNI.getInterface().isPinUsedForAnalogWrite(pinNumber);
				pinModeUsed = RalreDexJNI.getInterface().isPinUsedForPinMode(pinNumber);
				digitalReadUsed = RalreDexJNI.getInterface().isPinUsedForDigitalRead(pinNumber);
				digitalWriteUsed = RalreDexJNI.getInterface().isPinUsedForDigitalWrite(pinNumber);
				return generateUsedString(showUsage, showMode, RalreDexJNI.getInterface().getPinMode(pinNumber), new boolean[] { analogWriteUsed, digitalReadUsed, digitalWriteUsed, pinModeUsed },  new String[] { "analog write", "digital read", "digital write", "pin mode" });
			case DIGITAL:
				pinModeUsed = RalreDexJNI.getInterface().isPinUsedForPinMode(pinNumber);
				digitalReadUsed = RalreDexJNI.getInterface().isPinUsedForDigitalRead(pinNumber);
				digitalWriteUsed = RalreDexJNI.getInterface().isPinUsedForDigitalWrite(pinNumber);
				return generateUsedString(showUsage, showMode, RalreDexJNI.getInterface().getPinMode(pinNumber), new boolean[] { digitalReadUsed, digitalWriteUsed, pinModeUsed },  new String[] { "digital read", "digital write", "pin mode" });
			default:
				throw new RuntimeException("Unknown pin type " + pinType);
		}
	}

	/**
	 * Joins the labels whose flag is set, using ", " between them and " and " only before the
	 * final label. For example, flags {true,false,true,true} with the analog labels give "Used for
	 * analog read, digital write and pin mode". With flags {true,true,false,false}, " and " is
	 * never reached and the result is "Used for analog read, digital read". If no flag is set, the
	 * result is "Not used". A non-null pin mode is then appended after a space, or it stands alone
	 * when showUsage is false.
	 */
	private String generateUsedString(boolean showUsage, boolean showMode, PinMode pinMode, boolean[] used, String[] labels)
	{
		if (used.length != labels.length)
		{
			throw new RuntimeException("used.length != labels.length " + used.length + " " + labels.length);
		}
		String usedString = "";
		if (showUsage)
		{
			for (int i = 0; i < used.length; i++)
			{
				if (used[i])
				{
					if (usedString.length() > 0)
					{
						if (i == used.length - 1)
						{
							usedString += " and ";
						}
						else
						{
							usedString += ", ";
						}

					}
					usedString += labels[i];
				}
			}
			if (usedString.length() == 0)
			{
				usedString = "Not used";
			}
			else
			{
				usedString = "Used for " + usedString;
			}
		}

		if (pinMode != null && showMode)
		{
			if (usedString.length() > 0)
			{
				usedString += " ";
			}
			usedString += pinMode;
		}
		return usedString;
	}

	public PinType getPinType()
	{
		return pinType;
	}

	public String getPinTypeString()
	{
		switch (pinType)
		{
			case ANALOG_INPUT:
				return "Analog input";
			case PWM:
				return "PWM";
			case DIGITAL:
				return "Digital";
			default:
				throw new RuntimeException("Unknown pin type: " + pinType);
		}
	}

	public int getPinNumber()
	{
		return pinNumber;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		if (this.visible == visible)
		{
			return;
		}
		this.visible = visible;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		if (this.name == name)
		{
			return;
		}
		this.name = name;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public String getDisplayName()
	{
		if (name == null)
		{
			// For example, an unnamed PWM pin 3 gives "PWM pin 3", and the name "Motor" gives
			// "Motor (PWM 3)". An empty name is not null, so it takes the second form.
			return getPinTypeString() + " pin " + pinNumber;
		}
		return name + " (" + getPinTypeString() + " " + pinNumber + ")";
	}

	public ViewType getView()
	{
		return view;
	}

	public void setView(ViewType view)
	{
		if (this.view == view)
		{
			return;
		}
		this.view = view;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public int getAnalogValue()
	{
		return analogValue;
	}

	public void setAnalogValue(int analogValue)
	{
		if (this.analogValue == analogValue)
		{
			return;
		}
		this.analogValue = analogValue;
		//Only mark the project as changed if this analog input pin is not an LCD button and its pin mode is input
		if (pinType == PinType.ANALOG_INPUT && lcdButton == false && RalreDexJNI.getInterface().getAnalogInputPinMode(pinNumber) == PinMode.INPUT)
		{
			RalreDexProject.ralreDexProject.markAsChanged();
		}
	}

	public DigitalValue getDigitalValue()
	{
		return digitalValue;
	}

	public void setDigitalValue(DigitalValue digitalValue)
	{
		if (this.digitalValue == digitalValue)
		{
			return;
		}
		this.digitalValue = digitalValue;

		//Only mark the project as changed if the pin is read by the sketch, or is an input pin not used by the LCD
		if (lcdButton == false)
		{
			//An analog input pin's number is its analog index, so it is asked about as an analog input pin
			if (pinType == PinType.ANALOG_INPUT)
			{
				if (RalreDexJNI.getInterface().isAnalogInputPinUsedForDigitalRead(pinNumber) || RalreDexJNI.getInterface().getAnalogInputPinMode(pinNumber) == PinMode.INPUT)
				{
					RalreDexProject.ralreDexProject.markAsChanged();
				}
			}
			else if (RalreDexJNI.getInterface().isPinUsedForDigitalRead(pinNumber))
			{
				RalreDexProject.ralreDexProject.markAsChanged();
			}
			else if (RalreDexJNI.getInterface().isPinUsedByLiquidCrystalDisplay(pinNumber) == false && RalreDexJNI.getInterface().getPinMode(pinNumber) == PinMode.INPUT)
			{
				RalreDexProject.ralreDexProject.markAsChanged();
			}
		}
	}

	public String getDigitalLowLabelDisplayString()
	{
		if (digitalLowLabel == null || digitalLowLabel.length() == 0)
		{
			return "LOW";
		}
		// For example, the label "Off" gives "Off (LOW)".
		return digitalLowLabel + " (LOW)";
	}

	public String getDigitalLowLabel()
	{
		return digitalLowLabel;
	}

	public void setDigitalLowLabel(String digitalLowLabel)
	{
		if (this.digitalLowLabel == digitalLowLabel)
		{
			return;
		}
		this.digitalLowLabel = digitalLowLabel;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public String getDigitalHighLabelDisplayString()
	{
		if (digitalHighLabel == null || digitalHighLabel.length() == 0)
		{
			return "HIGH";
		}
		return digitalHighLabel + " (HIGH)";
	}

	public String getDigitalHighLabel()
	{
		return digitalHighLabel;
	}

	public void setDigitalHighLabel(String digitalHighLabel)
	{
		if (this.digitalHighLabel == digitalHighLabel)
		{
			return;
		}
		this.digitalHighLabel = digitalHighLabel;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public boolean isLcdButton()
	{
		return lcdButton;
	}

	public void setLcdButton(boolean lcdButton)
	{
		if (this.lcdButton == lcdButton)
		{
			return;
		}
		this.lcdButton = lcdButton;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public boolean isLedVisible()
	{
		return ledVisible;
	}

	public void setLedVisible(boolean ledVisible)
	{
		if (this.ledVisible == ledVisible)
		{
			return;
		}
		this.ledVisible = ledVisible;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public LedColor getLedColor()
	{
		return ledColor;
	}

	public void setLedColor(LedColor ledColor)
	{
		if (this.ledColor == ledColor)
		{
			return;
		}
		this.ledColor = ledColor;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public boolean isLedInverted()
	{
		return ledInverted;
	}

	public void setLedInverted(boolean ledInverted)
	{
		if (this.ledInverted == ledInverted)
		{
			return;
		}
		this.ledInverted = ledInverted;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public int getLabelWidth()
	{
		return labelWidth;
	}

	public void setLabelWidth(int labelWidth)
	{
		if (this.labelWidth == labelWidth)
		{
			return;
		}
		this.labelWidth = labelWidth;
		RalreDexProject.ralreDexProject.markAsChanged();
	}

	public String toString()
	{
		// Only DIGITAL pins show digitalValue; analog input and PWM pins show analogValue. For
		// example, a visible, unnamed analog input 0 holding 512 gives "Analog input pin 0
		// (Visible) = 512".
		return getDisplayName() + (visible ? " (Visible)" : "") + " = " + (pinType == PinType.DIGITAL ? digitalValue : analogValue);
	}
}
