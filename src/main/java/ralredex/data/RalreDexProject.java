/*
 * Keeps one shared project of settings (source files, pins, NV RAM, RTC adjustment, flags) in a
 * static field, read from and written to the XML file named in another static field. Every load
 * overload ends in the private load. It parses an existing file, or else asks the user and then
 * goes on to loadSelected or createNew. The setters skip values equal to the stored ones and
 * otherwise call markAsChanged. save writes only while that flag is set and clears it afterwards.
 */
package ralredex.data;

import arcommon.FileUtil;
import arcommon.ui.other.GUIUtil;
import arcommon.xml.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RalreDexProject implements Serializable {
  private static final long serialVersionUID = -8681291797720087831L;

  /**
   * load and createNew replace this instance. save reads its changed flag, so save needs it
   * non-null.
   */
  public static RalreDexProject ralreDexProject;

  /**
   * Set only when load finds an existing file or createNew picks one. save writes to this name.
   */
  public static String projectFileName;

  private String lastSourceFileName;

  private String lastSourcePath;

  private List<String> sourceFiles;

  /**
   * Null until setArduinoPins is called. findLcdButtonPin needs it set.
   */
  private ArduinoPin[] arduinoPins;

  private NVRamData[] nvRamData;

  private long rtcAdjustSeconds;

  // If the emulation is paused.
  private boolean pause;

  // If the emulator should simulate delays.
  private boolean simulateDelay;

  // If the lengths of lines printed to the LCD should be validated.
  private boolean validateLCDPrintLength;

  // If user defined LCD characters should be validated.
  private boolean validateLCDCustomChars;

  /**
   * Cleared only by a save that completes. Marked transient.
   */
  private transient boolean changed;

  public static boolean load() {
    // When the stored name is null, this goes straight to the dialog path.
    return load(projectFileName);
  }

  /*
   * Load project file, offering to create it if it doesn't exist.
   */
  public static boolean load(String projectFileName) {
    return load(projectFileName, true);
  }

  public static boolean load(String projectFileName, String directory) {
    return load(projectFileName, directory, true);
  }

  /*
   * Load project file, offering to create it if it doesn't exist and
   * createIfMissing is true.
   */
  public static boolean load(String projectFileName, boolean createIfMissing) {
    // With no directory, the default name pattern has no directory prefix.
    return load(projectFileName, null, createIfMissing);
  }

  private static boolean load(String projectFileName,
      String directory,
      boolean createIfMissing) {
    if ((projectFileName != null) && (FileUtil.exists(projectFileName))) {
      // The name is stored before parsing, so it is already updated even if reading the XML
      // throws.
      RalreDexProject.projectFileName = projectFileName;

      ralreDexProject =
          (RalreDexProject) XmlUtil.xmlFileToObject(RalreDexProject.projectFileName);
      return true;
    }

    if (!createIfMissing) {
      // No dialog is shown, and the shared project and file name stay as they were.
      return false;
    }

    GUIUtil.YesNoDialogAnswer result;
    // An empty name gets the same message as null. Only null is replaced by the pattern below, so
    // an empty name reaches the file chooser unchanged.
    if ((projectFileName != null) && (projectFileName.length() > 0)) {
      result =
          GUIUtil.showYesNoCancelDialog("File \"" +
              projectFileName +
              "\" doesn't exist. Create a new project file?");
    } else {
      result =
          GUIUtil.showYesNoCancelDialog("No project file specified. Create a new project file?");
    }

    // Done after the dialog so its message still tells a null name from an empty one; the pattern
    // becomes the initial name passed to loadSelected or createNew, in the working directory when
    // no directory is given.
    if (projectFileName == null) {
      projectFileName = (directory != null ? directory : "") + "*.xml";
    }

    switch (result) {
      case CANCEL:
        return false;
      case NO:
        // loadSelected calls load on the chosen name with createIfMissing true. If that file is
        // missing, the dialog is shown again.
        return loadSelected(projectFileName);
      case YES:
        return createNew(projectFileName);
    }

    // Reached only for an answer outside the three handled cases.
    throw new RuntimeException("Unknown answer: " + result);
  }

  public static boolean createNew(String initialFileName) {
    String newProjectFileName =
        GUIUtil.selectAFile(initialFileName,
            false,
            "Create new project file");
    if (newProjectFileName == null) {
      return false;
    }

    // Stops without changing the shared project or file name when this check returns false.
    if (!FileUtil.checkForExistsAndWarm(newProjectFileName)) {
      return false;
    }

    RalreDexProject.projectFileName = newProjectFileName;
    ralreDexProject = new RalreDexProject();
    // The constructor's setters have already marked the new project changed, so this call writes
    // the file.
    RalreDexProject.save();
    return true;
  }

  public static boolean loadSelected(String initialFileName) {
    String existingProjectFileName =
        GUIUtil.selectAFile(initialFileName,
            true,
            "Select existing project file");
    if (existingProjectFileName == null) {
      return false;
    }

    return load(existingProjectFileName);
  }

  public static void save() {
    // Nothing is written when no setter has changed a value since the last load or save.
    if (!ralreDexProject.changed) {
      return;
    }

    // FileUtil.writeUsingTempFile calls back into this object. saveFile writes the shared project
    // as XML to the name it is given, and writeContentOfFile throws if it is called.
    class ProjectFileSaveFile implements FileUtil.WriteUsingTempFileAction {
      public void saveFile(String fileName, boolean exportBinary, String error)
          throws IOException {
        XmlUtil.objectToXmlFile(
            fileName,
            RalreDexProject.ralreDexProject);
      }

      public void writeContentOfFile(BufferedWriter bufferedWriter) throws IOException {
        throw new RuntimeException("Internal error. Should not be called");
      }

      public boolean backupOldFile() {
        return false;
      }
    }

    ProjectFileSaveFile saveFile = new ProjectFileSaveFile();

    FileUtil.writeUsingTempFile(RalreDexProject.projectFileName,
        saveFile);

    // The flag is cleared only after the write returns. If the write throws, it stays set and a
    // later save tries again.
    ralreDexProject.changed = false;
  }

  /**
   * Turning simulateDelay and validateLCDPrintLength from false to true calls markAsChanged, so a
   * new project counts as unsaved. Pins and NV RAM stay null.
   */
  public RalreDexProject() {
    setSimulateDelay(true);
    setValidateLCDPrintLength(true);

    setSourceFiles(new ArrayList<String>());
  }

  public ArduinoPin findLcdButtonPin() {
    // Returns the first pin whose isLcdButton is true, or null when none is.
    for (int pin = 0; pin < arduinoPins.length; pin++) {
      if (arduinoPins[pin].isLcdButton()) {
        return arduinoPins[pin];
      }
    }

    return null;
  }

  /*
   * Gets the name of the last source code file opened.
   */
  public String getLastSourceFileName() {
    return lastSourceFileName;
  }

  /*
   * Sets the name of the last source code file opened.
   */
  public void setLastSourceFileName(String sourceFileSelected) {
    // Compares references, so a different String with the same text is still stored and marks the
    // project changed. The same holds in the other setters that take objects.
    if (lastSourceFileName == sourceFileSelected) {
      return;
    }

    this.lastSourceFileName = sourceFileSelected;
    markAsChanged();
  }

  /*
   * Gets the path of the last source code file opened.
   */
  public String getLastSourcePath() {
    return lastSourcePath;
  }

  /*
   * Sets the path of the last source code file opened.
   */
  public void setLastSourcePath(String sourcePathnameSelected) {
    if (lastSourcePath == sourcePathnameSelected) {
      return;
    }

    this.lastSourcePath = sourcePathnameSelected;
    markAsChanged();
  }

  public List<String> getSourceFiles() {
    // The view is read-only, so changes must go through the add, set and remove methods, which
    // call markAsChanged.
    return Collections.unmodifiableList(sourceFiles);
  }

  public void addSourceFile(String sourceFile) {
    sourceFiles.add(sourceFile);
    markAsChanged();
  }

  public void setSourceFile(int index, String sourceFile) {
    // An index outside the list makes get throw before anything is stored.
    if (sourceFiles.get(index) == sourceFile) {
      return;
    }

    sourceFiles.set(index, sourceFile);
    markAsChanged();
  }

  public void removeSourceFile(String sourceFile) {
    // Removes only the first equal entry and marks the project changed only if one was found.
    if (sourceFiles.remove(sourceFile)) {
      markAsChanged();
    }
  }

  public void setSourceFiles(List<String> sourceFiles) {
    if (this.sourceFiles == sourceFiles) {
      return;
    }

    this.sourceFiles = sourceFiles;
    markAsChanged();
  }

  public ArduinoPin[] getArduinoPins() {
    // Returns the stored array itself, so changing its elements does not call markAsChanged.
    return arduinoPins;
  }

  public void setArduinoPins(ArduinoPin[] arduinoPins) {
    if (this.arduinoPins == arduinoPins) {
      return;
    }

    this.arduinoPins = arduinoPins;
    markAsChanged();
  }

  public NVRamData[] getNvRamData() {
    return nvRamData;
  }

  public void setNvRamData(NVRamData[] nvRamData) {
    if (this.nvRamData == nvRamData) {
      return;
    }

    this.nvRamData = nvRamData;
    markAsChanged();
  }

  public long getRtcAdjustSeconds() {
    return this.rtcAdjustSeconds;
  }

  public void setRtcAdjustSeconds(long rtcAdjustSeconds) {
    if (this.rtcAdjustSeconds == rtcAdjustSeconds) {
      return;
    }

    this.rtcAdjustSeconds = rtcAdjustSeconds;
    markAsChanged();
  }

  public boolean getPause() {
    return pause;
  }

  public void setPause(boolean pause) {
    if (this.pause == pause) {
      return;
    }

    this.pause = pause;
    markAsChanged();
  }

  public boolean getSimulateDelay() {
    return simulateDelay;
  }

  public void setSimulateDelay(boolean simulateDelay) {
    if (this.simulateDelay == simulateDelay) {
      return;
    }

    this.simulateDelay = simulateDelay;
    markAsChanged();
  }

  public boolean getValidateLCDPrintLength() {
    return validateLCDPrintLength;
  }

  public void setValidateLCDPrintLength(boolean validateLCDPrintLength) {
    if (this.validateLCDPrintLength == validateLCDPrintLength) {
      return;
    }

    this.validateLCDPrintLength = validateLCDPrintLength;
    markAsChanged();
  }

  public boolean getValidateLCDCustomChars() {
    return validateLCDCustomChars;
  }

  public void setValidateLCDCustomChars(boolean validateLCDCustomChars) {
    if (this.validateLCDCustomChars == validateLCDCustomChars) {
      return;
    }

    this.validateLCDCustomChars = validateLCDCustomChars;
    markAsChanged();
  }

  public void markAsChanged() {
    // Only sets the flag. It stays true until save finishes writing.
    if (changed) {
      return;
    }

    changed = true;
  }
}
