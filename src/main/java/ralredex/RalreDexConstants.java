package ralredex;

/**
 * Constants shared by the emulator and the emulated library.
 */
public class RalreDexConstants {
  /**
   * Order matters: getPinTypes maps each native value n to values()[n + 1].
   */
  public enum PinType {
    ANALOG_INPUT,
    PWM,
    DIGITAL
  }

  /**
   * Ordinals must match the native mode numbers, since the native int is used as an index into
   * values().
   */
  public enum PinMode {
    INPUT,
    OUTPUT,
    INPUT_PULLUP
  }

  /**
   * LOW is ordinal 0 and HIGH ordinal 1; these ordinals are exchanged with the native library in
   * both directions.
   */
  public enum DigitalValue {
    LOW,
    HIGH
  }

  // Analog values read on the LCD button pin for each button.
  public static final int BUTTON_NONE = 1023;

  public static final int BUTTON_RIGHT = 25;

  public static final int BUTTON_UP = 150;

  public static final int BUTTON_DOWN = 350;

  public static final int BUTTON_LEFT = 525;

  public static final int BUTTON_SELECT = 760;

  /*
   * The default Arduino pin assigned to LiquidCrystal display button pins. Is
   * in the range 0 to max pins.
   */
  public static final int DEFAULT_LIQUID_CRYSTAL_DISPLAY_BUTTON_PIN = 0;

  /*
   * The default Arduino pin assigned to the led pin. Is in the range 0 to max
   * pins.
   */
  public static final int DEFAULT_LED_PIN = 13;

  public static final int MIN_ANALOG_VALUE = 0;

  /*
   * The maximum readable analog value. Values range from MIN_ANALOG_VALUE
   * to MAX_ANALOG_READ.
   */
  public static final int MAX_ANALOG_READ = 1023;

  /*
   * The maximum writable analog value. Values range from MIN_ANALOG_VALUE
   * to MAX_ANALOG_WRITE.
   */
  public static final int MAX_ANALOG_WRITE = 255;

  /**
   * Integer division: 1023 / 255 truncates to 4, so a full write of 255 scaled by this gives 1020,
   * not 1023.
   */
  public static final int ANALOG_READ_WRITE_SCALE =
      MAX_ANALOG_READ / MAX_ANALOG_WRITE;

  public enum LedColor {
    RED, GREEN, BLUE
  };

  // Maximum memory address.
  public static final int MAX_ADDRESS = 100;

  // File name filter for source files.
  public static final String SOURCE_FILE_FILTER = "*.cpp";

  // Name of the native ralredex library.
  public static final String LIBRARY_NAME = "ralredex";

  // SD card mounted and unmounted directories.
  public static final String SD_CARD_MOUNTED_PATH = "SD card/";

  public static final String SD_CARD_UNMOUNTED_PATH =
      "SD card - unmounted/";

  // Name of the system property holding the project file name.
  public static final String ARDUINO_EMULATOR_PROJECT_FILE_NAME_SYSTEM_PROPERTY_NAME =
      "RalreDexProjectFileName";

  // Amount of time the GUI thread sleeps between updates to the controls in the
  // main window.
  public static final int GUI_UPDATE_THREAD_SLEEP = 50;

  // Exit code used when the program restarts itself.
  public static final int RESTART_EXIT_CODE = 42;
}
