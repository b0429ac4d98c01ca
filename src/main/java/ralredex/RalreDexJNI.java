package ralredex;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Provides an interface to the native ralredex library and through
 * that to the emulated library.
 */
public class RalreDexJNI {
  private static RalreDexJNI ralreDexJNI;

  /**
   * Loads the native library before the first instance exists, so no native method runs unloaded;
   * synchronized so concurrent first calls load it and create the instance only once.
   */
  public static synchronized RalreDexJNI getInterface() {
    if (ralreDexJNI == null) {
      System.loadLibrary(RalreDexConstants.LIBRARY_NAME);
      ralreDexJNI = new RalreDexJNI();
    }

    return ralreDexJNI;
  }

  /**
   * Created without a capacity bound, so the put in logStringFromSerial effectively never waits
   * for space.
   */
  public static BlockingQueue<String> serialConsoleLogStringsBlockingQueue =
      new LinkedBlockingQueue<String>();

  /**
   * Seconds added to the native time by getRtcTime; zero until setRtcOffsetHack is called.
   */
  private int rtcOffsetHack;

  private RalreDexJNI() {
    // Empty constructor.
  }

  public native void init(String sourceFileName);

  private native int[] getPinTypesInternal();

  public RalreDexConstants.PinType[] getPinTypes() {
    int[] pinTypesInternal = getPinTypesInternal();
    RalreDexConstants.PinType[] pinTypes =
        new RalreDexConstants.PinType[pinTypesInternal.length];

    // The native value is shifted by one: -1 gives ANALOG_INPUT, 0 PWM and 1 DIGITAL; any other
    // value throws ArrayIndexOutOfBoundsException.
    for (int pinIndex = 0; pinIndex < pinTypesInternal.length; pinIndex++) {
      // Native pin type values are one less than the enum ordinals.
      pinTypes[pinIndex] =
          RalreDexConstants.PinType.values()[pinTypesInternal[pinIndex]
              + 1];
    }

    return pinTypes;
  }

  public native int getNumberOfAnalogInputPins();

  public native void setSimulateDelay(boolean simulateDelay);

  public native void setIgnoreLongDisplayLines(boolean ignoreLongDisplayLines);

  public native void setValidateLCDCustomChars(boolean validateLCDCustomChars);

  public native String setup();

  public native String loop();

  public native void resetUsed();

  public native boolean isAnalogInputPinUsedForAnalogRead(
      int analogInputPinIndex);

  public native boolean isAnalogInputPinUsedForPinMode(int analogInputPinIndex);

  public native boolean isAnalogInputPinUsedForDigitalRead(int analogInputPinIndex);

  public native boolean isAnalogInputPinUsedForDigitalWrite(int analogInputPinIndex);

  public native boolean isPinUsedByLiquidCrystalDisplay(int pin);

  public native boolean isPinUsedBySDCard(int pin);

  public native boolean isPinUsedForAnalogWrite(int pin);

  public native boolean isPinUsedForPinMode(int pin);
  
  public native boolean isPinUsedForDigitalRead(int pin);

  public native boolean isPinUsedForDigitalWrite(int pin);

  public native int getAnalogWriteValue(int pin);

  public native void setAnalogReadValue(int pin, int value);

  /*
   * Returns the mode of a specified analog input pin.
   */
  private native int getAnalogInputPinModeInternal(int pin);

  /**
   * The native int is used as the ordinal: 0 INPUT, 1 OUTPUT, 2 INPUT_PULLUP; values outside 0 to
   * 2 throw.
   */
  public RalreDexConstants.PinMode getAnalogInputPinMode(int pin) {
    int intValue = getAnalogInputPinModeInternal(pin);
    return RalreDexConstants.PinMode.values()[intValue];
  }

  /*
   * Returns the mode of a specified Arduino pin.
   */
  private native int getPinModeInternal(int pin);

  /**
   * Same mapping as getAnalogInputPinMode.
   */
  public RalreDexConstants.PinMode getPinMode(int pin) {
    int intValue = getPinModeInternal(pin);
    return RalreDexConstants.PinMode.values()[intValue];
  }

  private native int analogInputPinDigitalReadInternal(int pin);

  /**
   * 0 gives LOW and 1 HIGH; any other native value throws.
   */
  public RalreDexConstants.DigitalValue analogInputPinDigitalRead(int pin) {
    int intValue = analogInputPinDigitalReadInternal(pin);
    return RalreDexConstants.DigitalValue.values()[intValue];
  }

  private native int digitalReadInternal(int pin);

  /**
   * Same mapping as analogInputPinDigitalRead.
   */
  public RalreDexConstants.DigitalValue digitalRead(int pin) {
    int intValue = digitalReadInternal(pin);
    return RalreDexConstants.DigitalValue.values()[intValue];
  }

  /*
   * Sets the output value of a specified analog input pin.
   */
  private native void analogInputPinDigitalWriteInternal(int pin, int value);

  public void analogInputPinDigitalWrite(
      int pin,
      RalreDexConstants.DigitalValue value) {
    // A null value throws NullPointerException before the native call is made.
    analogInputPinDigitalWriteInternal(pin, value.ordinal());
  }

  // Sets the output level of a specified Arduino pin.
  private native void digitalWriteInternal(int pin, int value);

  public void digitalWrite(
      int pin,
      RalreDexConstants.DigitalValue value) {
    digitalWriteInternal(pin, value.ordinal());
  }

  private native String getLiquidCrystalDisplayText();

  // Replaces each ~ in the display text with the degree sign.
  public String getLiquidCrystalDisplayTextAdjusted() {
    String liquidCrystalDisplayText = getLiquidCrystalDisplayText();
    // A null text from the native side is passed through rather than replaced.
    if (liquidCrystalDisplayText == null) {
      return null;
    }

    return liquidCrystalDisplayText.replace('~', '\u00B0');
  }

  public native int getLiquidCrystalDisplayCursorColumn();

  public native int getLiquidCrystalDisplayCursorRow();

  public native boolean getLiquidCrystalDisplayCursorVisible();

  public native boolean getLiquidCrystalDisplayCursorBlink();

  public native byte[] getLiquidCrystalDisplayCustomCharacter(int i);

  public native int getWatchdogLimit();

  // Adds a number of milliseconds to the watchdog time.
  public native int addWatchdogTime(int milliseconds);

  public native boolean rtcLoaded();

  public native boolean rtcStarted();

  public native int getRtcHourHack();

  public native long getRtcTimeInternal(boolean includeOffsetHack);

  public void setRtcOffsetHack(int rtcOffsetHack) {
    this.rtcOffsetHack = rtcOffsetHack;
  }

  /*
   * Gets the RTCs current time in seconds + any value defined for the RTC
   * offset that's used in some Arduino programs.
   */
  public long getRtcTime() {
    // Example: a native time of 1000 with an offset of 3600 returns 4600.
    return getRtcTimeInternal(true) + rtcOffsetHack;
  }

  public native void setRtcAdjustSeconds(long rtcAdjustSeconds);

  public native long getRtcAdjustSeconds();

  // Gets the value of the RTC non-volatile RAM.
  public native int getRtcNvRam(int address);

  public native void setRtcNvRam(int address, int value);

  public native boolean hasMemoryBeenRead(int address);

  public native boolean hasMemoryBeenWritten(int address);

  public native int sdCardFilesOpened();

  public native int currentlyOpenSdCardFiles();

  public native int bytesWrittenToSDCard();

  /*
   * Queues a string written to the serial console.
   */
  private void logStringFromSerial(String string) {
    try {
      // Wrapped so callers see an unchecked exception instead of InterruptedException.
      RalreDexJNI.serialConsoleLogStringsBlockingQueue.put(string);
    } catch (InterruptedException ie) {
      throw new RuntimeException(ie);
    }
  }

  // Returns if the serial console has been started.
  public native boolean isSerialConsoleStarted();
}
