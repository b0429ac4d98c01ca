// A stand-in, written for this project, for the update checker abtupdatechecker, whose update
// server can't be had.
package abtupdatechecker;

/**
 * Tells the checker the running version and is told the newest version found.
 */
public abstract class AbstractUpdateHandler {

	public enum ApplicationState {
		INSTALLED, NOT_INSTALLED
	}

	protected final String applicationName;
	protected final String version;
	protected final ApplicationState applicationState;

	protected AbstractUpdateHandler(String applicationName, String version, ApplicationState applicationState) {
		this.applicationName = applicationName;
		this.version = version;
		this.applicationState = applicationState;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Called on the checker's thread once the newest version is known.
	 */
	public abstract void versionChecked(String newestVersion, boolean newer);
}
