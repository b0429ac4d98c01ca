package ralredex.data;

/*
 * Stores the version of the program.
 */
public class RalreDexVersion {
  // Version number of the program, shown to the user.
  public static final String VERSION = "1.0.4";

  // The build number of the program.
  public static final int BUILD = 345;
}
